package cn.quatevia.framework.web.api;

/**
 * 请求方法: the 17 methods that the route annotations map.
 */
public enum HttpMethod {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH, TRACE, CONNECT, COPY, LOCK, UNLOCK, MKCOL, MOVE,
	PROPFIND, PROPPATCH, SEARCH;

	public String getMethod() {
		return name();
	}
}
