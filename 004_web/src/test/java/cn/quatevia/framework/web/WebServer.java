/*
 * Starts one Jetty server on a free port, with ApiFilter scanning the fixture package and a
 * fallback servlet behind it. It then sends raw HTTP requests to that server with
 * HttpURLConnection. start is synchronized and returns early once the server exists, so every test
 * class can call it while the filter's package scan runs once.
 */
package cn.quatevia.framework.web;

import cn.quatevia.framework.web.api.ApiFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * One embedded Jetty for all web tests, serving ApiFilter over the fixture package at /app.
 * Requests that no Api answers reach a servlet that echoes their path.
 */
public class WebServer {

	private static Server server;

	public static class Fallback extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// For a forwarded request the servlet path is the forward target, which is how tests
			// see where a JSP view went.
			resp.getWriter().write("servlet:" + req.getServletPath() + ":" + req.getAttribute("msg"));
		}
	}

	public static class Response {
		public final int status;
		public final String body;
		public final String location;

		Response(int status, String body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
		}
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port; request reads the actual one back from the
		// connector.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		// Mapped for REQUEST dispatch only, so forwards from JSP views skip the filter and reach
		// the fallback servlet.
		FilterHolder filter = context.addFilter(ApiFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("package", "cn.quatevia.framework.web.fixture");
		context.addServlet(Fallback.class, "/");
		server.setHandler(context);
		server.start();
	}

	public static Response request(String method, String path, String contentType, byte[] body) throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app" + path).openConnection();
		conn.setRequestMethod(method);
		// Redirects are not followed, so tests can read the Location header.
		conn.setInstanceFollowRedirects(false);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		int status = conn.getResponseCode();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Statuses of 400 and above carry their body on the error stream, which may be null.
		try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					content.write(buffer, 0, n);
				}
			}
		}
		return new Response(status, new String(content.toByteArray(), StandardCharsets.UTF_8), conn.getHeaderField("Location"));
	}

	public static Response get(String path) throws IOException {
		return request("GET", path, null, null);
	}
}
