/*
 * Drives InterceptorFilter and ControllerServlet with mock requests against the app that TestApp
 * starts, checking the RMI and JMX services published at start-up, interceptor order and URL
 * patterns, the Referer check, parameter cleaning and the licence gate on processor suffixes. The
 * filter and servlet are static and initialised once in startApp with the context TestApp returns,
 * so every test shares them and the interceptor registry. Tests that add an interceptor or
 * processor take it out again in finally. Requests come from request(), which adds the "/access"
 * context path and the script-bearing "q" parameter; page() then reports whether the filter let
 * them through.
 */
package com.allavan.access.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.access.TestApp;
import com.allavan.access.http.security.HttpSecurityServletRequest;
import com.allavan.system.ServerContext;
import com.peldelia.ext.access.client.RMIToolkit;
import com.peldelia.ext.common.l7e.ConcurrencyManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.system.method.IMethodCaller;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * The web app as web.xml joins it: start-up, InterceptorFilter and ControllerServlet on the shipped
 * configuration (security on, "/open/*" excluded, host localhost).
 */
public class InterceptorFilterTest {

	/**
	 * Markup plus text; cleaning leaves only "plain text", as the parameter test shows.
	 */
	private static final String XSS = "<script>alert(1)</script>plain text";

	private static MockServletContext context;

	private static final InterceptorFilter filter = new InterceptorFilter();

	private static final ControllerServlet servlet = new ControllerServlet();

	@BeforeClass
	public static void startApp() throws Exception {
		context = TestApp.start();
		filter.init(new MockFilterConfig(context));
		servlet.init(new MockServletConfig(context));
	}

	/**
	 * A null referer sends no header at all; the same-origin asserts show this passes the Referer
	 * check.
	 */
	private static MockHttpServletRequest request(String path, String referer) {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/access" + path);
		request.setContextPath("/access");
		if (referer != null) {
			request.addHeader("Referer", referer);
		}
		request.addParameter("q", XSS);
		return request;
	}

	/** The request that reached the page, or null when the filter stopped it. */
	private static HttpServletRequest page(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
		// MockFilterChain records a request only when the filter calls it, so a null from
		// getRequest means the filter stopped the request, and a non-null one may be a wrapper
		// rather than the mock.
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		return (HttpServletRequest) chain.getRequest();
	}

	/**
	 * Public and static so the interceptor manager can build it from its class name; SEEN is
	 * shared by every instance and is cleared before use.
	 */
	public static class Recorder implements IWebInterceptor {
		static final List<HttpServletRequest> SEEN = new ArrayList<HttpServletRequest>();

		public void doIntercept(HttpServletRequest request, HttpServletResponse response, IWebInterceptorChain chain)
				throws IOException, ServletException {
			SEEN.add(request);
			// Passing on keeps the page reachable, so the recorder only watches and never stops a
			// request.
			chain.doIntercept(request, response);
		}
	}

	@Test
	public void startupPublishesRmiServiceAndMBeans() throws Exception {
		String ip = ServerContext.getInstance().getLocalIP();
		int port = ServerContext.getInstance().getAdminPort();
		// Start-up binds a method caller in the RMI registry on the admin port under "access/"
		// plus the default service name.
		assertTrue(LocateRegistry.getRegistry(ip, port).lookup("access/" + RMIToolkit.DEFAULT_SERVICE_NAME) instanceof IMethodCaller);
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/jmxrmi"));
		try {
			MBeanServerConnection mbs = connector.getMBeanServerConnection();
			// Both MBeans must be registered under the "management" domain with app=access.
			assertTrue(mbs.isRegistered(new ObjectName("management:app=access,name=ServiceRegisterMBean")));
			assertTrue(mbs.isRegistered(new ObjectName("management:app=access,name=OnlineUserMonitorMBean")));
		} finally {
			connector.close();
		}
	}

	@Test
	public void pageRequestRunsMatchingInterceptorsInSortOrder() throws Exception {
		WebInterceptorConfig config = new WebInterceptorConfig();
		config.setFilterId("t3Recorder");
		config.setClassName(Recorder.class.getName());
		// Patterns are comma-separated, so this one config matches a path prefix and a suffix.
		config.setPattern("/t3/*, *.t3page");
		config.setSortIdx(2);
		WebInterceptorManager.INSTANCE.addInterceptorConfig(config);
		Recorder.SEEN.clear();
		try {
			// A Referer on the same host and under the same context path passes.
			HttpServletRequest page = page(request("/t3/p.jsp", "http://localhost/access/x.jsp"), new MockHttpServletResponse());
			// sortIdx 2 runs after the Referer (0) and security (1) interceptors, before the page
			assertEquals(1, Recorder.SEEN.size());
			assertTrue(Recorder.SEEN.get(0) instanceof HttpSecurityServletRequest);
			// The same object reaches the page, so nothing after the recorder wraps the request
			// again.
			assertTrue(page == Recorder.SEEN.get(0));
			// Matches "*.t3page", the second pattern.
			assertNotNull(page(request("/a/p.t3page", null), new MockHttpServletResponse()));
			assertNotNull(page(request("/t3x/p.jsp", null), new MockHttpServletResponse()));
			// The Referer interceptor runs before the recorder and stops this request, so the
			// count stays at the 2 checked next.
			assertNull(page(request("/t3/p.jsp", "http://evil.example/"), new MockHttpServletResponse()));
			assertEquals(2, Recorder.SEEN.size());
		} finally {
			WebInterceptorManager.INSTANCE.removeInterceptorConfig("t3Recorder");
		}
	}

	@Test
	public void foreignRefererEndsOnErrorPage() throws Exception {
		// Each must be refused: another host, another context, a context that only begins with
		// "access", a host hidden after "@", a relative reference and text that does not parse as
		// a URI.
		String[] foreign = { "http://evil.example/access/p.jsp", "http://localhost/other/p.jsp", "http://localhost/accessx/p.jsp",
				"http://localhost@evil.example/access/", "/access/p.jsp", "not a uri" };
		for (String referer : foreign) {
			MockHttpServletRequest request = request("/p.jsp", referer);
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertNull(referer, page(request, response));
			// A refusal forwards to the error page with status 403 and sets the errorCode
			// attribute.
			assertEquals("/common/error.jsp", response.getForwardedUrl());
			assertEquals(403, response.getStatus());
			assertEquals("12101001", request.getAttribute("errorCode"));
		}
		// No header, an upper-case host with a port and query, and the bare context path all count
		// as same origin.
		String[] same = { null, "http://LOCALHOST:8080/access/x/p.jsp?a=b", "http://localhost/access" };
		for (String referer : same) {
			assertNotNull(referer, page(request("/p.jsp", referer), new MockHttpServletResponse()));
		}
		MockHttpServletRequest byServerName = request("/p.jsp", "https://app.example/access/p.jsp");
		// The Referer host is compared with the request's server name regardless of case.
		byServerName.setServerName("App.Example");
		assertNotNull(page(byServerName, new MockHttpServletResponse()));
		assertNotNull(page(request("/open/p.jsp", "http://evil.example/"), new MockHttpServletResponse()));
		// A path that starts with "/open/" but leads out through ".." is still checked.
		assertNull(page(request("/open/../p.jsp", "http://evil.example/"), new MockHttpServletResponse()));
	}

	@Test
	public void parametersAreCleanedByPolicyUnlessExcluded() throws Exception {
		MockHttpServletRequest request = request("/p.jsp", null);
		request.addParameter("q", "<b>bold</b><iframe src=\"x\"></iframe>");
		request.addParameter("t", "just text");
		HttpServletRequest page = page(request, new MockHttpServletResponse());
		// The iframe is dropped and the b tag kept; getParameter gives the first value, and all
		// three accessors agree.
		String[] clean = { "plain text", "<b>bold</b>" };
		assertEquals("plain text", page.getParameter("q"));
		assertArrayEquals(clean, page.getParameterValues("q"));
		assertArrayEquals(clean, page.getParameterMap().get("q"));
		assertEquals("just text", page.getParameter("t"));
		assertNull(page.getParameter("none"));
		// Under the excluded "/open/" path the parameter arrives unchanged.
		assertEquals(XSS, page(request("/open/p.jsp", null), new MockHttpServletResponse()).getParameter("q"));
	}

	@Test
	public void processorSuffixStopsAtLicenceGate() throws Exception {
		ConcurrencyManager concurrency = ConcurrencyManager.getInstance("access");
		long before = concurrency.getConcurrencyCount();
		// With no valid licence, each processor suffix fails with a ServletException carrying the
		// invalid reason.
		String[] paths = { "/x.download", "/common.remote" };
		for (String path : paths) {
			try {
				page(request(path, null), new MockHttpServletResponse());
				fail(path);
			} catch (ServletException e) {
				assertEquals(ImprimaturMgr.getInvalidReason(), e.getMessage());
			}
		}
		// The counter is back where it started, so a refused request leaves no entry behind.
		assertEquals(before, concurrency.getConcurrencyCount());
		// the page the concurrency limit forwards to goes on down the chain, and no further
		final List<String> passed = new ArrayList<String>();
		// The processor interceptor lets the out-of-max-request page down the chain without
		// processing it, which keeps the forward target reachable when the limit is hit.
		WebInterceptorManager.INSTANCE.getInterceptor("ProcessorInterceptor_*.download").doIntercept(
				request("/common/outofmaxrequest.jsp", null), new MockHttpServletResponse(), new IWebInterceptorChain() {
					public void doIntercept(HttpServletRequest request, HttpServletResponse response) {
						passed.add(request.getRequestURI());
					}
				});
		assertEquals(Arrays.asList("/access/common/outofmaxrequest.jsp"), passed);

		// ControllerServlet's chain ends in DispatchWebInterceptor, which finds processors at request time
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Captures what ControllerServlet logs, to check that a failure is logged once.
		Logger log = Logger.getLogger(ControllerServlet.class.getName());
		log.addHandler(handler);
		// A processor put under a new suffix after start-up is still found, because dispatch looks
		// processors up per request.
		RequstProcessors.INSTANCE.put("*.t3", RequstProcessors.INSTANCE.get("*.download"));
		try {
			MockHttpServletResponse response = new MockHttpServletResponse();
			// The servlet's chain applies the same Referer check and error page.
			servlet.service(request("/p.do", "http://evil.example/"), response);
			assertEquals("/common/error.jsp", response.getForwardedUrl());
			// A plain request through the servlet completes and logs nothing.
			servlet.service(request("/p.do", null), new MockHttpServletResponse());
			assertTrue(records.isEmpty());
			try {
				// The processor's failure must come out as a ServletException whose root cause
				// carries the invalid reason, not as a normal response.
				servlet.service(request("/x.t3", null), new MockHttpServletResponse());
				fail("a failure was answered as a success");
			} catch (ServletException e) {
				assertEquals(ImprimaturMgr.getInvalidReason(), e.getRootCause().getMessage());
			}
			assertEquals(1, records.size());
			assertEquals(ImprimaturMgr.getInvalidReason(), records.get(0).getThrown().getMessage());
			assertEquals(before, concurrency.getConcurrencyCount());
		} finally {
			// Removing the suffix and handler keeps later tests from seeing them.
			RequstProcessors.INSTANCE.remove("*.t3");
			log.removeHandler(handler);
		}
	}
}
