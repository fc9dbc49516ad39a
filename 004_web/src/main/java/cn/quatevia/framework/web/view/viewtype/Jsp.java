/*
 * Describes a JSP target and how to reach it, by dispatch or redirect. It carries either request
 * attributes kept in a map or query parameters appended to the path. Builder methods return this
 * so calls can be chained.
 */
package cn.quatevia.framework.web.view.viewtype;

import cn.quatevia.framework.base.prop.CoreConsts;
import cn.quatevia.framework.web.view.Route;
import cn.quatevia.framework.web.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Jsp extends View {
	private String view;
	private Route route;
	/**
	 * Filled by the dispatch methods; the redirect methods write into the view path instead.
	 */
	Map<String, Object> requestAttrs = new HashMap<String, Object>();

	public Jsp(String view) {
		this(view, Route.DISPATHER);
	}

	public Jsp(String view, Route route) {
		// Adds the suffix only when it is missing, so "home" and "home.jsp" both become
		// "home.jsp".
		if (!view.endsWith(".jsp")) {
			view += ".jsp";
		}
		this.view = view;
		this.route = route;
	}

	public Map<String, Object> getRequestAttrs() {
		return requestAttrs;
	}

	@Override
	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	/**
	 * Builds "?&a=1&b=2", then drops the first '&' to give "?a=1&b=2"; a view that has a query
	 * already goes on with "&a=1&b=2". Values are not URL-encoded. An empty map leaves the view
	 * unchanged.
	 */
	public Jsp addRedirectAttributes(Map<String, String> attrs) {
		if (!attrs.isEmpty()) {
			// Checked before the '?' is appended, because afterwards indexOf would always find it.
			boolean hasQuery = this.view.indexOf("?") != -1;
			this.view += hasQuery ? "" : "?";
			for (Map.Entry<String, String> attr : attrs.entrySet()) {
				this.view += "&" + attr.getKey() + "=" + attr.getValue();
			}
			this.view = hasQuery ? this.view : this.view.replaceFirst("&", "");
			return this;
		} else {
			return this;
		}
	}

	public Jsp addDispatherAttribute(String attrName, Object attrValue) {
		requestAttrs.put(attrName, attrValue);
		return this;
	}

	public Jsp addDispatherAttributes(Map<String, String> attrs) {
		requestAttrs.putAll(attrs);
		return this;
	}

	/**
	 * Unlike addRedirectAttributes, this encodes the value with CoreConsts.encoding; on an
	 * unsupported encoding the stack trace is printed and the view stays unchanged.
	 */
	public Jsp addRedirectAttribute(String attrName, String attrValue) {
		try {
			if (this.view.indexOf("?") == -1) {
				this.view += "?" + attrName + "=" + URLEncoder.encode(attrValue, CoreConsts.encoding);
			} else {
				this.view += "&" + attrName + "=" + URLEncoder.encode(attrValue, CoreConsts.encoding);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public String toString() {
		return "jsp:" + getView();
	}
}
