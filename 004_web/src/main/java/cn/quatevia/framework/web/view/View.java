/*
 * Base for result views; each subclass returns its target from getView.
 */
package cn.quatevia.framework.web.view;

public abstract class View {
	/**
	 * 获得视图
	 * @return
	 */
	public abstract Object getView();
}
