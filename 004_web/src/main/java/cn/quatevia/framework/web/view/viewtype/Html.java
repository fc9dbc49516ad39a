/*
 * Wraps an HTML page path and lets callers chain query parameters onto it.
 */
package cn.quatevia.framework.web.view.viewtype;

import cn.quatevia.framework.web.view.View;

public class Html extends View {
	private String view;

	public Html(String view) {
		this.view = view;
	}

	/**
	 * The first call adds '?', later ones '&': "a.html" then x=1 and y=2 gives "a.html?x=1&y=2";
	 * values are not encoded.
	 */
	public Html addAttr(String paramName, String paramValue) {
		if (this.view.indexOf("?") != -1) {
			this.view += "&" + paramName + "=" + paramValue;
		} else {
			this.view += "?" + paramName + "=" + paramValue;
		}
		return this;
	}

	@Override
	public String getView() {
		return view;
	}

	@Override
	public String toString() {
		return "html:" + this.getView();
	}
}
