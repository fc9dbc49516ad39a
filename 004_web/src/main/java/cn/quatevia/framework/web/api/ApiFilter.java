package cn.quatevia.framework.web.api;

import cn.quatevia.framework.schedule.ScheduleExecuter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The start of an application: map it in web.xml, with an init-param package naming the package
 * to scan. A request that matches an Api is answered by it; any other goes on down the chain.
 */
public class ApiFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			ApiContext.init(filterConfig.getInitParameter("package"));
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest servletRequest = (HttpServletRequest) request;
		// the path within the context, decoded by the container
		String path = servletRequest.getServletPath()
				+ (servletRequest.getPathInfo() == null ? "" : servletRequest.getPathInfo());
		Api api = ApiContext.getApi(servletRequest.getMethod(), path);
		if (api == null) {
			chain.doFilter(request, response);
			return;
		}
		// the request path in the form of Api's apiUri, such as "/user/42/$GET$"
		String route = Api.staticPathFilter(path) + "$" + servletRequest.getMethod() + "$";
		try {
			new ApiInvocation(api, api.getApi().newInstance(), new HttpRequest(servletRequest),
					new HttpResponse((HttpServletResponse) response), route).invoke();
		} catch (ReflectiveOperationException | org.apache.commons.fileupload.FileUploadException e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void destroy() {
		ScheduleExecuter.me().stop();
	}
}
