/*
 * Turns the result of an Api call into the HTTP answer. Collected exceptions take precedence over
 * any view; otherwise the view's class picks between writing text, redirecting, or forwarding to a
 * JSP. Failures while rendering are only logged, so render does not throw IOException or
 * ServletException to its caller.
 */
package cn.quatevia.framework.web.view;

import cn.quatevia.framework.base.prop.CoreConsts;
import cn.quatevia.framework.log.LogFactory;
import cn.quatevia.framework.log.LogType;
import cn.quatevia.framework.log.Logger;
import cn.quatevia.framework.web.view.viewtype.Html;
import cn.quatevia.framework.web.view.viewtype.Json;
import cn.quatevia.framework.web.view.viewtype.Jsp;
import cn.quatevia.framework.web.view.viewtype.Text;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 视图渲染: writes an Api's view, or its exceptions, to the response.
 */
public class ViewDriver {

	private Logger log = LogFactory.getLogger(LogType.QuateVia, ViewDriver.class);

	/**
	 * Exceptions give status 500 with their messages as text/plain; otherwise the view is written
	 * by its type, and a null view writes nothing.
	 */
	public void render(Object view, HttpServletRequest request, HttpServletResponse response,
			List<Exception> exceptions) {
		try {
			if (!exceptions.isEmpty()) {
				StringBuilder messages = new StringBuilder();
				for (Exception e : exceptions) {
					// the Api method's own exception, not reflection's wrapper of it
					Throwable cause = e instanceof InvocationTargetException
							? ((InvocationTargetException) e).getTargetException() : e;
					// Each cause becomes one line, so a single exception with message boom yields
					// the body boom followed by a newline.
					messages.append(cause.getMessage() == null ? cause.toString() : cause.getMessage()).append('\n');
				}
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				write(response, "text/plain", messages.toString());
			} else if (view instanceof Json) {
				write(response, "application/json", ((Json) view).getView());
			} else if (view instanceof Text) {
				write(response, ((Text) view).getContentType(), ((Text) view).getView());
			} else if (view instanceof Html) {
				// An Html view is sent as a redirect to its location, not written as content.
				response.sendRedirect(((Html) view).getView());
			} else if (view instanceof Jsp) {
				Jsp jsp = (Jsp) view;
				if (jsp.getRoute() == Route.REDIRECT) {
					response.sendRedirect(jsp.getView());
				} else {
					// Attributes go on the request before the forward so that the target page can
					// read them.
					for (Map.Entry<String, Object> attr : jsp.getRequestAttrs().entrySet()) {
						request.setAttribute(attr.getKey(), attr.getValue());
					}
					request.getRequestDispatcher(jsp.getView()).forward(request, response);
				}
			}
		} catch (IOException | ServletException e) {
			// The response may already be partly written at this point; nothing more is sent.
			log.error("视图渲染失败", e);
		}
	}

	private void write(HttpServletResponse response, String contentType, String content) throws IOException {
		// The encoding must be set before getWriter is first called, because the writer's charset
		// is fixed then.
		response.setCharacterEncoding(CoreConsts.encoding);
		response.setContentType(contentType + ";charset=" + CoreConsts.encoding);
		response.getWriter().write(content);
	}
}
