package cn.quatevia.framework.web.view;

/**
 * Jsp falls back to DISPATHER when no route is given.
 */
public enum Route {
	DISPATHER,//请求转发
	REDIRECT;//请求重定向
}
