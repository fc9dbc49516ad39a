/*
 * Contract for handlers run around an API call: ApiInvocation calls beforeHandle in chain order
 * before the target method and afterHandle in reverse order afterwards, passing the shared
 * exception list each time.
 */
package cn.quatevia.framework.web.aop;

import cn.quatevia.framework.web.api.ApiInvocation;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AOP处理器
 */
public interface AopHandler {

	public void beforeHandle(ApiInvocation invocation, HttpServletRequest request,
			HttpServletResponse response , List<Exception> exs)throws Exception;
	
	public void afterHandle(ApiInvocation invocation, HttpServletRequest request,
			HttpServletResponse response , List<Exception> exs)throws Exception;
}
