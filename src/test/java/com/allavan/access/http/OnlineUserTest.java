/*
 * Checks that in portal mode InterceptorFilter creates a session with a registered UserObject,
 * that OnlineUserMonitorMBean on the platform MBean server reports it, and how
 * UserObjectSessionListener drops or moves the registration as session attributes change or the
 * session ends. The static portal flag is set only inside try and reset in finally, so the last
 * request sees the normal mode.
 */
package com.allavan.access.http;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.access.http.mbean.OnlineUserMonitorMBean;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.data.datacontext.UserObject;
import com.allavan.system.management.ObjectNameFactory;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class OnlineUserTest {

	/**
	 * No session is attached, so any session afterwards was created by the filter.
	 */
	private static MockHttpServletRequest get(String addr) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/access/index.jsp");
		request.setContextPath("/access");
		request.setRemoteAddr(addr);
		new InterceptorFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		return request;
	}

	@Test
	public void portalUserIsOnlineUntilSessionEnds() throws Exception {
		TestApp.start();
		OnlineUserMonitorMBean monitor = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(),
				ObjectNameFactory.buildObjectName("management", "access", "OnlineUserMonitorMBean"), OnlineUserMonitorMBean.class);
		// what AccessHttpConfigHandler.doApply does at start-up for Portal true
		UserLoginCheckedFilter.setPortal(true);
		try {
			MockHttpServletRequest request = get("10.1.2.3");
			HttpSession session = request.getSession(false);
			UserObject user = (UserObject) session.getAttribute("userObject");
			assertEquals("10.1.2.3", user.getUserRemoteIP());
			// The session id serves as both the session id and the unique id.
			assertEquals(session.getId() + session.getId(), user.getSessionId() + user.getUniqueId());
			assertSame(user, OnlineUserManager.getUserObjectsByUniqueId(session.getId()));
			assertEquals("portal", monitor.findOnlineUser(user.getUniqueId()).getUserId());
			IUserObject listed = null;
			// Keeps the last listed user with a matching unique id, or null if there is none.
			for (IUserObject u : monitor.listOnlineUsers())
				listed = user.getUniqueId().equals(u.getUniqueId()) ? u : listed;
			// The MBean lists copies, and the copies carry no attributes while the live user does.
			assertNotSame(user, listed);
			assertEquals("10.1.2.3", listed.getUserRemoteIP());
			assertTrue(listed.getAttributes().isEmpty());
			assertFalse(user.getAttributes().isEmpty());

			// Ending the session logs the user out of the monitor.
			new UserObjectSessionListener().sessionDestroyed(new HttpSessionEvent(session));
			assertNull(monitor.findOnlineUser(user.getUniqueId()));
		} finally {
			UserLoginCheckedFilter.setPortal(false);
		}
		// With portal mode off, the filter creates no session.
		assertNull(get("10.1.2.4").getSession(false));
	}

	private static UserObject user(String id) {
		UserObject user = new UserObject();
		user.setUniqueId(id);
		return user;
	}

	@Test
	public void listenerMovesSessionBinding() {
		UserObjectSessionListener listener = new UserObjectSessionListener();
		MockHttpSession session = new MockHttpSession();
		// newer shares b's unique id but is a different object.
		UserObject a = user("t9-a"), b = user("t9-b"), newer = user("t9-b");
		OnlineUserManager.login(a);
		session.setAttribute("userObject", b);
		// Replacing a with b in the session moves the registration from a's id to b's.
		listener.attributeReplaced(new HttpSessionBindingEvent(session, "userObject", a));
		assertNull(OnlineUserManager.getUserObjectsByUniqueId("t9-a"));
		assertSame(b, OnlineUserManager.getUserObjectsByUniqueId("t9-b"));

		session.removeAttribute("userObject");
		listener.attributeRemoved(new HttpSessionBindingEvent(session, "userObject", b));
		assertNull(OnlineUserManager.getUserObjectsByUniqueId("t9-b"));

		// an old session letting go of its user keeps a newer login with the same id
		OnlineUserManager.login(newer);
		// Removing the old object b does not log out newer, which holds the same id, so the
		// listener checks which instance is registered.
		listener.attributeRemoved(new HttpSessionBindingEvent(session, "userObject", b));
		assertSame(newer, OnlineUserManager.getUserObjectsByUniqueId("t9-b"));
		// The session no longer holds a user, so ending it leaves newer logged in.
		listener.sessionDestroyed(new HttpSessionEvent(session));
		assertSame(newer, OnlineUserManager.getUserObjectsByUniqueId("t9-b"));
		// Cleans up so the id does not leak into other tests.
		OnlineUserManager.logoutByUniqueId("t9-b", false);
	}
}
