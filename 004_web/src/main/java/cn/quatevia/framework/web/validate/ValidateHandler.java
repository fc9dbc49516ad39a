package cn.quatevia.framework.web.validate;

import cn.quatevia.framework.web.api.ApiInvocation;

/**
 * Validates one controller method parameter; handleError receives an exception with the same
 * invocation.
 */
public interface ValidateHandler {
	/**
	 * 验证控制器方法参数
	 * 
	 * @param paramName
	 *            参数名
	 * @param paramValue
	 *            参数值
	 * @throws Exception
	 */
	void handleValidate(ApiInvocation ai, String paramName, Object paramValue) throws Exception;

	/**
	 * 验证错误
	 * 
	 * @param e
	 */
	void handleError(ApiInvocation ai, Exception e);
}
