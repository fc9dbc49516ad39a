package cn.quatevia.framework.web.aop;

/**
 * 切面作用域
 * 用来设置有效性
 *
 * 
 */
public enum AopScope {

	/*
	 * 作用在全局
	 */
	Global,
	
	/*
	 * 作用在方法
	 */
	Method;
	
}
