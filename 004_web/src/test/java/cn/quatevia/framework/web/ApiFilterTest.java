/*
 * Drives ApiFilter end to end through the shared embedded server and the fixture Apis. It covers
 * routing, parameter binding, each view type, the AOP handler order, failure responses and
 * resource injection, by comparing raw bodies, statuses and Location headers.
 */
package cn.quatevia.framework.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.quatevia.framework.web.WebServer.Response;
import cn.quatevia.framework.web.fixture.TraceAop;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javassist.ClassPool;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApiFilterTest {

	@BeforeClass
	public static void start() throws Exception {
		WebServer.start();
	}

	@Test
	public void routesStaticAndDynamicPathsAndPassesOthersOn() throws Exception {
		assertEquals("static", WebServer.get("/demo/user/me").body);
		// /demo/user/me and /demo/user/42 have the same segment count; only the exact path me gets
		// the static answer.
		assertEquals("{\"id\":42}", WebServer.get("/demo/user/42").body);
		// The percent-encoded UTF-8 segment reaches the Api already decoded by the container.
		assertEquals("hello j\u00f6hn doe!", WebServer.get("/demo/greet/j%C3%B6hn%20doe").body);
		// No Api matches, so the filter passes the request on to the fallback servlet, which
		// prints a null msg attribute.
		assertEquals("servlet:/nothing/here:null", WebServer.get("/nothing/here").body);
		// every request shares the default class pool, which keeps the class path it had
		String classPath = ClassPool.getDefault().toString();
		WebServer.get("/demo/user/me");
		assertEquals(classPath, ClassPool.getDefault().toString());
	}

	@Test
	public void bindsRequestParameters() throws Exception {
		String form = "age=30&day=2026-03-04&ids=1&ids=2&user.name=bob&user.age=41&json="
				+ java.net.URLEncoder.encode("{\"age\":5,\"name\":\"\"}", "UTF-8");
		Response response = WebServer.request("POST", "/demo/bind", "application/x-www-form-urlencoded",
				form.getBytes(StandardCharsets.UTF_8));
		// Repeated ids values bind as a list, and the dotted user.name and user.age fields fill a
		// nested object.
		assertEquals("30|04.03.2026|[1, 2]|bob/41|null/5|null", response.body);
		// absent, though other names contain theirs
		assertEquals("null|null|null", WebServer.get("/demo/optional?userid=7&username=bo").body);
	}

	@Test
	public void rendersEachViewType() throws Exception {
		assertEquals("{\"name\":\"annulled\"}", WebServer.get("/demo/json?name=annulled").body);
		assertEquals("{\"name\":\"\"}", WebServer.get("/demo/json").body);
		assertEquals("a,b", WebServer.get("/demo/text").body);
		assertTrue(WebServer.get("/demo/html").location.endsWith("/target.html?a=1"));
		// A forwarded JSP view reaches the fallback servlet, which sees the forward path and the
		// hi request attribute.
		assertEquals("servlet:/page.jsp:hi", WebServer.get("/demo/jsp").body);
		assertTrue(WebServer.get("/demo/redirect").location.endsWith("/page.jsp?a=1&b=2&c=3"));
	}

	@Test
	public void runsTheAopChainInOrder() throws Exception {
		TraceAop.trace.clear();
		// Before-handlers run the global one first, then the route's own in declared order;
		// after-handlers unwind in the reverse order.
		assertEquals("[Global>, First>, Second>]:aop", WebServer.get("/demo/chain").body);
		assertEquals(Arrays.asList("Global>", "First>", "Second>", "<Second", "<First", "<Global"), TraceAop.trace);

		// a failed before-handler stops the chain: the target doesn't run, the handlers entered unwind
		TraceAop.trace.clear();
		Response denied = WebServer.get("/demo/denied");
		assertEquals(500, denied.status);
		// The body is the failing handler's message plus the newline that ViewDriver adds per
		// exception.
		assertEquals("denied\n", denied.body);
		assertEquals(Arrays.asList("Global>", "Second>", "<Second", "<Global"), TraceAop.trace);
	}

	@Test
	public void answersFailuresWith500() throws Exception {
		assertEquals("ok 5", WebServer.get("/demo/check/5").body);
		Response invalid = WebServer.get("/demo/check/-1");
		assertEquals(500, invalid.status);
		// A rejected argument is reported the same way as an exception thrown by the Api method:
		// status 500 and its message on one line.
		assertEquals("n must be positive\n", invalid.body);
		Response failed = WebServer.get("/demo/boom");
		assertEquals(500, failed.status);
		assertEquals("boom\n", failed.body);
	}

	@Test
	public void fillsResourceFields() throws Exception {
		assertEquals("hello x!", WebServer.get("/demo/greet/x").body);
	}
}
