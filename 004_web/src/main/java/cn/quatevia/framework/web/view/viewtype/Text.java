/*
 * Plain text result whose content type defaults to text/plain and can be replaced through the
 * chainable setter.
 */
package cn.quatevia.framework.web.view.viewtype;

import cn.quatevia.framework.web.view.View;

public class Text extends View {
	private String view;
	private String contentType = "text/plain";

	public String getContentType() {
		return contentType;
	}

	public Text setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public Text(String view) {
		this.view = view;
	}

	@Override
	public String getView() {
		return view;
	}

	/**
	 * Reads the field directly, giving the same text as getView.
	 */
	@Override
	public String toString() {
		return "text:" + this.view;
	}
}
