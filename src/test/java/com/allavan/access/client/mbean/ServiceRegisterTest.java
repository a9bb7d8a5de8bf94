/*
 * Exercises the service registry two ways, through a JMX proxy to the running app's admin port and
 * through an in-process ServiceRegister, and checks that what one side writes the other reads
 * back. connect starts the test app once and builds the shared proxy. Each test instance gets an
 * app name built from System.nanoTime, so its endpoints can be picked out of the shared registry
 * and removed at the end. Lookup keys are app + "$" + service name, with "$" + type added for
 * types other than "service", as the asserts show.
 */
package com.allavan.access.client.mbean;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.common.config.ConfigurationFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.management.ObjectNameFactory;
import com.peldelia.access.client.impl.uddi.ServiceCacheForWebLoader;
import com.peldelia.ext.system.management.JmxServiceUrlHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMX;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceRegisterTest {

	private static ServiceRegisterMBean remote;

	private final ServiceRegister local = new ServiceRegister();

	/**
	 * JUnit makes a new instance for each test method, so each test registers under its own app
	 * name and sees only its own rows in the shared database.
	 */
	private final String app = "t" + System.nanoTime();

	@BeforeClass
	public static void connect() throws Exception {
		TestApp.start();
		// The service URL is built from the server's local IP and admin port; the trailing null is
		// passed through as is.
		String url = JmxServiceUrlHelper.buildServiceUrl("rmi", ServerContext.getInstance().getLocalIP(),
				ServerContext.getInstance().getAdminPort(), null);
		remote = JMX.newMBeanProxy(JMXConnectorFactory.connect(new JMXServiceURL(url)).getMBeanServerConnection(),
				ObjectNameFactory.buildObjectName("management", "access", "ServiceRegisterMBean"), ServiceRegisterMBean.class);
	}

	/**
	 * Type and order go in unchanged, so a null or empty type lets the tests see what the register
	 * turns it into.
	 */
	private ServiceEndpoint endpoint(String name, String type, String order, String host) {
		ServiceEndpoint e = new ServiceEndpoint(host, "http");
		e.setAppName(app);
		e.setServiceName(name);
		e.setType(type);
		e.setOrder(order);
		return e;
	}

	/**
	 * Narrows the whole registry to this test's app; the list keeps the order in which the
	 * register returns endpoints, which the string asserts depend on.
	 */
	private List<String> hostsOfApp() throws Throwable {
		List<String> hosts = new ArrayList<String>();
		for (ServiceEndpoint e : remote.getAllRegisterService()) {
			if (app.equals(e.getAppName())) {
				hosts.add(e.getHost());
			}
		}
		return hosts;
	}

	/**
	 * Passes only on ServiceNotFoundException; any other exception propagates and fails the test.
	 */
	private void assertNotFound(ServiceRegisterMBean register, String name, String type) {
		try {
			register.getServiceContext(name, type);
			fail(name + " found");
		} catch (ServiceNotFoundException expected) {
		}
	}

	@Test
	public void registersReadsUpdatesAndRemovesOverJmxAndInProcess() throws Throwable {
		remote.registerService(endpoint("com.a.Orders", null, "2", "h1"));
		// A blank type " " finds the endpoint registered with a null type, which the register
		// reports back as "service".
		ServiceEndpoint found = remote.getServiceContext(app + "$com.a.Orders", " ");
		assertEquals("service", found.getType());
		assertNotNull(found.getGlobalId());
		// The global id assigned at registration is what updateService and getRegisterService key
		// on.
		found.setHost("h2");
		remote.updateService(found);
		assertEquals("h2", local.getRegisterService(found.getGlobalId()).getHost());

		ServiceEndpoint biz = endpoint("com.a.Biz", "biz", "1", "h3");
		local.registerService(biz);
		assertEquals("h3", remote.getRegisterService(biz.getGlobalId()).getHost());
		// A "biz" endpoint is not reachable under the key without its "$biz" suffix, even with a
		// null type.
		assertNotFound(remote, app + "$com.a.Biz", null);
		assertEquals("[h3, h2]", hostsOfApp().toString());

		// A "service" endpoint is removed by the key without a type suffix; the "biz" one further
		// down needs "$biz".
		remote.unRegisterService(app + "$com.a.Orders");
		assertNotFound(local, app + "$com.a.Orders", "service");
		local.unRegisterService(app + "$com.a.Biz$biz");
		assertEquals("[]", hostsOfApp().toString());
		assertNull(remote.getRegisterService(biz.getGlobalId()));
		assertEquals("UddiServiceDS", remote.getDatasource());
		assertTrue(remote.validateDatasource());
	}

	@Test
	public void highestOrderIsFoundAndBadNamesAreRefused() throws Throwable {
		// An empty type and "service" land under the same key, so the two registrations compete
		// and order "3" beats order "1".
		local.registerService(endpoint("com.a.S", "", "1", "low"));
		local.registerService(endpoint("com.a.S", "service", "3", "high"));
		assertEquals("high", local.getServiceContext(app + "$com.a.S", null).getHost());
		// A name without the app prefix is not found.
		assertNotFound(local, "com.a.S", null);
		// Spelling out "$service" does not reach a "service" endpoint, whose key carries no
		// suffix.
		assertNotFound(local, app + "$com.a.S$service", null);
		try {
			// A name with no "$" separator is refused outright rather than treated as not found.
			local.unRegisterService("com.a.S");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// An endpoint with neither app nor service name set is refused.
			local.registerService(new ServiceEndpoint("h", "http"));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// One unregister of the shared key removes both endpoints, leaving the app empty.
		local.unRegisterService(app + "$com.a.S");
		assertEquals("[]", hostsOfApp().toString());
	}

	@Test
	public void endpointsSurviveARestartOfTheFileDatabase() throws Throwable {
		// The schema script must be on the class path for the file database to be built.
		assertNotNull(getClass().getClassLoader().getResource("sql/uddi-schema.sql"));
		ServiceEndpoint e = endpoint("com.a.Kept", null, "1", "kept");
		local.registerService(e);
		String url = ConfigurationFactory.getUserConfiguration().getConfigValue("DataSource", "UddiServiceDS", "Url");
		assertTrue(url, url.startsWith("jdbc:h2:file:"));
		Connection c = DriverManager.getConnection(url, "sa", "");
		// SHUTDOWN closes the H2 file database; the remote lookup after it must reopen the file
		// and still find the row, which shows it was persisted and not only cached.
		c.createStatement().execute("SHUTDOWN");
		c.close();
		assertEquals("kept", remote.getServiceContext(app + "$com.a.Kept", null).getHost());
		remote.unRegisterService(app + "$com.a.Kept");
	}

	@Test
	public void webLoaderUsesTheRegistryMBeanOfTheSettingsServer() {
		// The web loader cache reaches the registry MBean: put registers, preLoad returns a map
		// keyed like the registry, loadByGlobalId reads by id and remove returns the key it
		// removed.
		ServiceCacheForWebLoader web = new ServiceCacheForWebLoader();
		String key = app + "$com.w.S$biz";
		web.put(key, endpoint("com.w.S", "biz", "1", "hw"));
		ServiceEndpoint got = web.preLoad().get(key);
		assertEquals("hw", got.getHost());
		assertEquals("hw", ServiceCacheForWebLoader.loadByGlobalId(got.getGlobalId()).getHost());
		assertEquals(key, web.remove(key));
		assertFalse(web.preLoad().containsKey(key));
	}
}
