/*
 * Checks remote service location against a real Jetty server that runs the web app on a free port,
 * plus a second port where nothing listens. startWebApp must run first: it boots the platform
 * through TestApp, starts the server, then gives back the servlet context and config path that the
 * server's own start-up replaced. The tests build ServiceContext instances from inline services
 * XML or from a repository host, then call through them. assertCallFails reads the endpoint URL
 * from the failure message, and checks whether the port answered with HTTP 500 or refused the
 * connection.
 */
package com.allavan.access.client;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.access.client.exception.EOSAccessRuntimeException;
import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.access.client.ServiceRegistryForXml;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.runtime.core.impl.RuntimeCoreHelper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceContextRemoteTest {

	private static Server server;

	/**
	 * Kept as a string because it is spliced into services XML and URLs.
	 */
	private static String port;

	/**
	 * Opened and closed at once in startWebApp, so calls there are expected to end in a
	 * ConnectException.
	 */
	private static String closedPort;

	@BeforeClass
	public static void startWebApp() throws Exception {
		TestApp.start();
		// Saved before the server starts, because its start-up changes the config path; it is
		// restored after the server is up.
		String configPath = ApplicationContext.getInstance().getApplicationConfigPath();
		// Port 0 lets the system pick a free port, which is read back from the first connector.
		server = new Server(0);
		server.setHandler(new WebAppContext(TestApp.WEBAPP, "/access"));
		server.start();
		port = String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort());
		// its start-up ran again in this JVM: give the other tests their context back
		RuntimeCoreHelper.setServletContext(TestApp.start());
		ApplicationContext.getInstance().setApplicationConfigPath(configPath);
		ServerSocket s = new ServerSocket(0);
		closedPort = String.valueOf(s.getLocalPort());
		s.close();
	}

	@AfterClass
	public static void stopConnector() throws Exception {
		// stopping the web app would unpublish the RMI services the other tests share
		server.getConnectors()[0].stop();
	}

	/**
	 * Requires the call to fail with CLIENT_12000090, with a message ending in
	 * host:port/context/common.remote. With refused true, the message must carry HTTP 500 and the
	 * cause must not be a ConnectException, as on the live port. With false, the cause must be a
	 * ConnectException, as on the closed port.
	 */
	private static void assertCallFails(ServiceContext context, String name, boolean biz, String url, boolean refused)
			throws Throwable {
		try {
			if (biz) {
				context.locateBizLogic(name).invoke("run", new Object[0]);
			} else {
				context.locateServiceCall(name).invoke("run", new Object[0]);
			}
			fail(name + " was called");
		} catch (EOSAccessRuntimeException e) {
			assertEquals(EOSAccessRuntimeException.CLIENT_12000090, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().endsWith(url + "/common.remote"));
			assertEquals(e.getMessage(), refused, e.getMessage().contains("HTTP response code: 500"));
			assertEquals(!refused, e.getCause() instanceof ConnectException);
		}
	}

	/**
	 * Only locates the service; the lookup itself must throw, so no call is made.
	 */
	private static void assertNotFound(ServiceContext context, String name) throws Throwable {
		try {
			context.locateServiceCall(name);
			fail(name + " was found");
		} catch (ServiceNotFoundException expected) {
		}
	}

	@Test
	public void endpointsOfAServicesFileAreCalledRemotely() throws Throwable {
		// Three endpoints for app shop: com.shop.* typed biz on the live port with context
		// "access", exact com.shop.Orders on the closed port with "/svc", and com.shop.*.* on the
		// closed port with "deep".
		String xml = "<services>"
				+ "<service><appName>shop</appName><serviceName>com.shop.*</serviceName><type>biz</type>"
				+ "<host>127.0.0.1</host><port>" + port + "</port><context>access</context></service>"
				+ "<service><appName>shop</appName><serviceName>com.shop.Orders</serviceName>"
				+ "<host>127.0.0.1</host><port>" + closedPort + "</port><context>/svc</context></service>"
				+ "<service><appName>shop</appName><serviceName>com.shop.*.*</serviceName>"
				+ "<host>127.0.0.1</host><port>" + closedPort + "</port><context>deep</context></service>"
				+ "</services>";
		ServiceContext context = new ServiceContext();
		context.setSpecServicesConfig(ServiceRegistryForXml.load(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		// The biz call picks the biz-typed wildcard and reaches the live server; the context
		// "access" appears as "/access" in the URL.
		assertCallFails(context, "shop$com.shop.Orders", true, "127.0.0.1:" + port + "/access", true);
		// The same name as a plain service call takes the exact entry, and "/svc" keeps a single
		// slash.
		assertCallFails(context, "shop$com.shop.Orders", false, "127.0.0.1:" + closedPort + "/svc", false);
		// A slash-separated name with two segments after com.shop is matched by com.shop.*.*.
		assertCallFails(context, "shop$com/shop/Orders/x", false, "127.0.0.1:" + closedPort + "/deep", false);
		// com.shop alone matches no entry, org.shop has another package, and app other has no
		// entries.
		assertNotFound(context, "shop$com.shop");
		assertNotFound(context, "shop$org.shop.Orders");
		assertNotFound(context, "other$com.shop.Orders");
		// the calls loaded the client's transport: a host that its certificate does not name is refused
		assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));

		// the endpoints of uddi-config.xml join the caller's once, however often they are looked up
		Field file = ServiceContext.class.getDeclaredField("servicesConfig");
		file.setAccessible(true);
		// The shipped registry is restored in the finally block, so other tests keep it.
		Object shipped = file.get(null);
		file.set(null, ServiceRegistryForXml.load(new ByteArrayInputStream(("<services><service><appName>mail</appName>"
				+ "<serviceName>com.mail.*</serviceName><host>127.0.0.1</host><port>" + closedPort + "</port>"
				+ "<context>mail</context></service></services>").getBytes("UTF-8"))));
		try {
			assertCallFails(context, "mail$com.mail.Box", false, "127.0.0.1:" + closedPort + "/mail", false);
			assertCallFails(context, "mail$com.mail.Box", false, "127.0.0.1:" + closedPort + "/mail", false);
			// Four endpoints: three from the caller's file and one mail endpoint, so the second
			// lookup did not add it again.
			assertEquals(4, context.getAllServicesConfig().getServicepoints().size());
		} finally {
			file.set(null, shipped);
		}
		try {
			ServiceRegistryForXml.load(new ByteArrayInputStream(
					"<services><service><appName>shop</appName><serviceName> </serviceName></service></services>".getBytes("UTF-8")));
			fail("a blank serviceName was taken");
		} catch (EOSRuntimeException expected) {
		}

		// A raw POST of one zero byte to common.remote gets a 500 whose error page contains
		// ImprimaturMgr's invalid reason.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/access/common.remote").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(0);
		assertEquals(500, c.getResponseCode());
		String page = new Scanner(c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page, page.contains(ImprimaturMgr.getInvalidReason()));
	}

	@Test
	public void repositoryHostIsAskedForTheEndpoint() throws Throwable {
		// A ServiceContext given a repository host, port and context asks that host; the live port
		// answers with 500.
		assertCallFails(new ServiceContext("127.0.0.1", port, "access", null), "shop$com.shop.Orders", false,
				"127.0.0.1:" + port + "/access", true);
		assertCallFails(new ServiceContext("127.0.0.1", closedPort, "/access", null), "shop$com.shop.Orders", true,
				"127.0.0.1:" + closedPort + "/access", false);
		// A name without an app prefix is not found through the repository.
		assertNotFound(new ServiceContext("127.0.0.1", port, "access", null), "com.shop.Orders");
	}
}
