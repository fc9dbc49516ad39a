/*
 * Passes every call to the wrapped servlet response unchanged, giving Api invocations a framework
 * response type.
 */
package cn.quatevia.framework.web.api;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Http响应
 */
public class HttpResponse extends HttpServletResponseWrapper {

	public HttpResponse(HttpServletResponse response) {
		super(response);
	}
}
