/*
 * Exercises local service location and calls in one JVM after TestApp boots the platform. register
 * puts a Greeter and a Calc into ScaSystem and an Orders component into LogicComponentFactory
 * under t7 names. The tests reach these through ServiceContext, ScheduleTaskInvokeHelper,
 * AsynLogicHelper and ServiceEndpointFactory. The fixtures record what they see: Orders logs into
 * the shared resumed list, Ctx keeps the callback result, and Probe, added to the shared handler
 * list, logs the data context before a call and a marker after it. Tests that change the handlers,
 * the thread's data context or the registry undo it in finally blocks.
 */
package com.allavan.access.client;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.access.client.bizlogic.AsynLogicHelper;
import com.allavan.access.client.exception.ServiceNotFoundException;
import com.allavan.access.client.mbean.ServiceEndpoint;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.engine.component.ILogicComponentAsyn;
import com.allavan.engine.component.exception.LogicComponentException;
import com.allavan.engine.core.bizlogic.BizResult;
import com.allavan.engine.core.bizlogic.IBizCallBack;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.access.client.impl.ServiceEndpointFactory;
import com.peldelia.access.client.impl.context.ServiceConcurrentManagerHandler;
import com.peldelia.access.client.impl.context.ServiceHandlerProvider;
import com.peldelia.access.client.impl.context.ServiceSecurityHandler;
import com.peldelia.ext.access.client.ScheduleTaskInvokeHelper;
import com.peldelia.ext.access.client.ServiceRegistry;
import com.peldelia.ext.common.l7e.ConcurrencyManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.common.muo.MUODataContextHelper;
import com.peldelia.ext.engine.component.LogicComponentFactory;
import com.peldelia.ext.engine.core.IBizRuntimeContext;
import com.peldelia.ext.runtime.resource.RuntimeHelper;
import com.peldelia.ext.runtime.resource.RuntimeHelper.ServiceLocateMode;
import com.peldelia.ext.sca.host.ScaSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceContextTest {

	/**
	 * A public interface, so locateService can return a proxy typed by a business interface.
	 */
	public interface Greeter {
		String greet(String who);
	}

	/**
	 * Throws on null, so a test can check that a service's own exception reaches the caller
	 * unchanged.
	 */
	static class GreeterImpl implements Greeter {
		public String greet(String who) {
			if (who == null) {
				throw new IllegalStateException("nobody");
			}
			return "hello " + who;
		}
	}

	/**
	 * A concrete class with no interface, so locateService must also proxy classes.
	 */
	public static class Calc {
		public int twice(int x) {
			return 2 * x;
		}
	}

	/**
	 * Static and shared: the test reading it clears it first.
	 */
	static final List<Object> resumed = new ArrayList<Object>();

	/**
	 * invoke echoes the operation and first argument, so place with "x" gives "place:x".
	 */
	static class Orders implements ILogicComponentAsyn {
		public Object invoke(String bizName, Object[] args) {
			return bizName + ":" + args[0];
		}
		public void resumeBizLogic(IBizRuntimeContext context) {
			resumed.add(context);
		}
		public void resumeBizLogic(IBizRuntimeContext context, Throwable exception) {
			resumed.add(exception);
		}
	}

	/**
	 * Both the context and its callback; getBizCallBack returns itself only when withCallBack is
	 * set. This lets a test choose between a failure delivered as a BizResult and one that is
	 * thrown.
	 */
	static class Ctx implements IBizRuntimeContext, IBizCallBack {
		String name;
		boolean withCallBack;
		BizResult result;
		Ctx(String name, boolean withCallBack) {
			this.name = name;
			this.withCallBack = withCallBack;
		}
		public String getName() {
			return name;
		}
		public IBizCallBack getBizCallBack() {
			return withCallBack ? this : null;
		}
		public void callBack(BizResult result) {
			this.result = result;
		}
	}

	/**
	 * Records the thread's MUO data context before each call and the string "after" once it
	 * completes.
	 */
	static class Probe implements IServiceHandler {
		List<Object> seen = new ArrayList<Object>();
		public void beforeComplete(MessageContext msgContext) {
			seen.add(DataContextManager.current().getMUODataContext());
		}
		public void afterComplete(MessageContext msgContext) {
			seen.add("after");
		}
	}

	@BeforeClass
	public static void register() {
		TestApp.start();
		// These names are unknown to any registry, so the default locate mode resolves them in
		// this application.
		ScaSystem.getInstance().registerService("t7.Greeter", new GreeterImpl());
		ScaSystem.getInstance().registerService("t7.Calc", new Calc());
		LogicComponentFactory.register("t7.Orders", new Orders());
	}

	@Test
	public void proxiesOfABusinessInterfaceOrClassRunTheService() throws Exception {
		ServiceContext sc = new ServiceContext();
		assertEquals("hello bob", sc.locateService(Greeter.class, "t7.Greeter").greet("bob"));
		// Calc is proxied as a class: 21 doubled gives 42.
		assertEquals(42, sc.locateService(Calc.class, "t7.Calc").twice(21));
	}

	@Test
	public void invokeRunsTheNamedOperation() throws Throwable {
		ServiceContext sc = new ServiceContext();
		assertEquals("hello ann", sc.locateService("t7.Greeter").invoke("greet", new Object[] { "ann" }));
		// 5 goes in boxed as an Integer; the reflective call returns 10 as an Integer.
		assertEquals(10, sc.locateServiceCall("t7.Calc").invoke("twice", new Object[] { 5 }));
	}

	@Test
	public void bizLogicRunsTheComponent() throws Throwable {
		assertEquals("place:x", new ServiceContext().locateBizLogic("t7.Orders").invoke("place", new Object[] { "x" }));
		// Scheduled tasks run the same registrations: twice(4) gives 8, and ship with 7 gives
		// "ship:7".
		assertEquals(8, ScheduleTaskInvokeHelper.invokeService("t7.Calc", "twice", new Object[] { 4 }));
		assertEquals("ship:7", ScheduleTaskInvokeHelper.invokeLogicflow("t7.Orders", "ship", new Object[] { 7 }));
	}

	@Test
	public void resumeBizResumesTheComponentOrReportsTheFailure() {
		resumed.clear();
		// The context name starts with the registered component name t7.Orders, which is how
		// resumeBiz finds Orders.
		Ctx ctx = new Ctx("t7.Orders.Logic.run", false);
		RuntimeException boom = new RuntimeException("boom");
		AsynLogicHelper.resumeBiz(ctx);
		AsynLogicHelper.resumeBiz(ctx, boom);
		assertEquals(2, resumed.size());
		assertSame(ctx, resumed.get(0));
		assertSame(boom, resumed.get(1));

		// t7.None is not registered; with a callback, the failure arrives as an exception
		// BizResult instead of being thrown.
		Ctx unknown = new Ctx("t7.None.Logic.run", true);
		AsynLogicHelper.resumeBiz(unknown, boom);
		assertTrue(unknown.result.isException());
		assertTrue(unknown.result.getThrowable() instanceof ServiceNotFoundException);
		try {
			// Without a callback, the same miss is thrown as an EOSRuntimeException wrapping
			// ServiceNotFoundException.
			AsynLogicHelper.resumeBiz(new Ctx("t7.None.Logic.run", false));
			fail();
		} catch (EOSRuntimeException e) {
			assertTrue(e.getCause() instanceof ServiceNotFoundException);
		}
	}

	@Test
	public void callsRunThroughTheHandlersAndOnlyLicenceManagedOnesHitTheGate() throws Throwable {
		// After clear the handlers are built again; the returned list is the one calls use, so the
		// probe added below sees them until it is removed.
		ServiceHandlerProvider.getInstance().clear();
		List<IServiceHandler> handlers = ServiceHandlerProvider.getInstance().getHandlers();
		// the shipped handler-access.xml lists none: the two built-ins only
		assertEquals(2, handlers.size());
		assertTrue(handlers.get(0) instanceof ServiceConcurrentManagerHandler);
		assertTrue(handlers.get(1) instanceof ServiceSecurityHandler);
		Probe probe = new Probe();
		handlers.add(probe);
		// The test's own data context lets the probe show that the call runs with the caller's
		// context and leaves it in place.
		IMUODataContext mine = MUODataContextHelper.create(new HashMap<Object, Object>());
		DataContextManager.current().setMUODataContext(mine);
		ConcurrencyManager cm = ConcurrencyManager.getInstance("access");
		// Taken before any call, so the gate's count can be compared after a refused call.
		long running = cm.getConcurrencyCount();
		try {
			IServiceCaller caller = new ServiceContext().locateServiceCall("t7.Greeter");
			assertEquals("hello al", caller.invoke("greet", new Object[] { "al" }));
			// neither the gate nor the security handler touched the local call
			assertEquals(2, probe.seen.size());
			assertSame(mine, probe.seen.get(0));
			assertSame(mine, DataContextManager.current().getMUODataContext());
			try {
				// A null argument makes GreeterImpl throw; the same IllegalStateException and
				// message come back through the caller.
				caller.invoke("greet", new Object[] { null });
				fail();
			} catch (IllegalStateException e) {
				assertEquals("nobody", e.getMessage());
			}

			probe.seen.clear();
			// needLicenseManaged=true sends the call through the gate, which refuses it with
			// ImprimaturMgr's invalid reason.
			Properties env = new Properties();
			env.setProperty("needLicenseManaged", "true");
			try {
				new ServiceContext().locateService(Greeter.class, "t7.Greeter", env).greet("al");
				fail();
			} catch (RuntimeException e) {
				assertEquals(ImprimaturMgr.getInvalidReason(), e.getMessage());
			}
			// refused before the probe, which still sees the end; the gate's entry was left again
			assertEquals(1, probe.seen.size());
			assertEquals(running, cm.getConcurrencyCount());
		} finally {
			handlers.remove(probe);
			// Leaves this thread without the test's data context for the next test.
			DataContextManager.remove();
		}
	}

	@Test
	public void unknownNamesFailWithServiceNotFound() throws Exception {
		ServiceContext sc = new ServiceContext();
		ServiceEndpointFactory factory = new ServiceEndpointFactory();
		try {
			sc.locateBizLogic("t7.None");
			fail();
		} catch (ServiceNotFoundException e) {
		}
		try {
			sc.locateServiceCall("t7.None");
			fail();
		} catch (ServiceNotFoundException e) {
		}
		// uddi then local: the local miss is what is thrown
		try {
			// With UDDI_LOCAL, the registry miss is followed by a local miss; for biz the cause
			// carries code 16101006.
			factory.createEndpoint(ServiceLocateMode.UDDI_LOCAL, "t7.None", "biz");
			fail();
		} catch (ServiceNotFoundException e) {
			assertEquals("16101006", ((LogicComponentException) e.getCause()).getCode());
		}
		try {
			factory.createEndpoint(ServiceLocateMode.UDDI_LOCAL, "t7.None", "service");
			fail();
		} catch (ServiceNotFoundException e) {
			assertTrue(e.getCause().getMessage().contains("service not found"));
		}
	}

	@Test
	public void eachLocateModeTakesItsPath() throws Throwable {
		// The configured default is LOCAL, which the first block below depends on.
		assertEquals(ServiceLocateMode.LOCAL, RuntimeHelper.getServiceLocateMode());
		String app = RuntimeHelper.getDefaultAppName();
		ServiceRegistry registry = ServiceRegistry.getInstance();
		// Registry entries carry the context "far", so getContext tells a registry endpoint from a
		// local one, which has null.
		registry.registerService(remote(app, "t7.Greeter"));
		registry.registerService(remote(app, "t7.Remote"));
		ServiceEndpointFactory factory = new ServiceEndpointFactory();
		try {
			// local first: a local name stays here, a registry-only one falls back to the registry
			assertNull(factory.createEndpoint(ServiceLocateMode.LOCAL, "t7.Greeter", "service").getContext());
			assertEquals("far", factory.createEndpoint(ServiceLocateMode.LOCAL, "t7.Remote", "service").getContext());
			assertNotNull(new ServiceContext().locateServiceCall("t7.Remote"));
			// an app-qualified name goes to the registry whatever the mode
			assertEquals("far", factory.createEndpoint(ServiceLocateMode.LOCAL, app + "$t7.Greeter", "service").getContext());
			// UDDI: the registry only
			assertEquals("far", factory.createEndpoint(ServiceLocateMode.UDDI, "t7.Greeter", "service").getContext());
			try {
				factory.createEndpoint(ServiceLocateMode.UDDI, "t7.Calc", "service");
				fail();
			} catch (ServiceNotFoundException e) {
			}
			// UDDI then local: the registry wins, a miss there falls back to this application
			assertEquals("far", factory.createEndpoint(ServiceLocateMode.UDDI_LOCAL, "t7.Greeter", "service").getContext());
			// The local fallback keeps the plain name and has no context.
			ServiceEndpoint local = factory.createEndpoint(ServiceLocateMode.UDDI_LOCAL, "t7.Calc", "service");
			assertNull(local.getContext());
			assertEquals("t7.Calc", local.getServiceName());
		} finally {
			registry.unRegisterService(app + "$t7.Greeter");
			registry.unRegisterService(app + "$t7.Remote");
		}
	}

	private static ServiceEndpoint remote(String app, String name) {
		ServiceEndpoint e = new ServiceEndpoint("127.0.0.1", "http");
		e.setAppName(app);
		e.setServiceName(name);
		e.setType("service");
		e.setPort("1");
		e.setContext("far");
		return e;
	}
}
