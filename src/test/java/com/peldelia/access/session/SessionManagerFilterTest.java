/*
 * Tests a servlet filter that keeps HTTP sessions in Redis under keys "Platform:Session:<id>",
 * driving it with Spring mock requests and reading those keys directly through a Jedis client.
 * Each test builds a Chain, a FilterChain whose run callback works on the session and records the
 * one it returns. It sends that chain through the filter with or without a JSESSIONID cookie, then
 * checks the response cookies, the stored SessionData and the key's time to live. A listener
 * registered once in startFilter adds created and destroyed ids to two shared lists, which heard
 * polls because the events are not seen at once.
 */
package com.peldelia.access.session;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.peldelia.access.session.listener.SessionListenerContainer;
import com.peldelia.common.distributedcache.utils.DataSerializeUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import redis.clients.jedis.Jedis;

public class SessionManagerFilterTest {

	/**
	 * Both lists are written by the listener and read by heard only while synchronized on the list
	 * itself.
	 */
	static final List<String> created = new ArrayList<String>(), destroyed = new ArrayList<String>();
	static SessionManagerFilter filter;
	/**
	 * One connection shared by every test, used only to read, expire and delete keys; it expects a
	 * server on the local default port.
	 */
	static Jedis jedis = new Jedis("127.0.0.1", 6379);

	/** What the chain does with the request; the session it saw ends up in {@link #session}. */
	static abstract class Chain implements FilterChain {
		HttpSession session;
		public void doFilter(ServletRequest request, ServletResponse response) {
			session = run((HttpServletRequest) request);
		}
		abstract HttpSession run(HttpServletRequest request);
	}

	/**
	 * With get(false, "b", "a") on an existing session, run stores b = "b-value" and drops a; a
	 * null session skips both steps.
	 */
	static Chain get(final boolean create, final String set, final String remove) {
		return new Chain() {
			HttpSession run(HttpServletRequest request) {
				HttpSession s = request.getSession(create);
				if (s != null && set != null) s.setAttribute(set, set + "-value");
				if (s != null && remove != null) s.removeAttribute(remove);
				return s;
			}
		};
	}

	/**
	 * Each call is a fresh GET under context path /access; the returned response is where the test
	 * reads the cookies the filter set.
	 */
	static MockHttpServletResponse send(SessionManagerFilter f, String id, FilterChain chain) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(TestApp.start(), "GET", "/access/page");
		request.setContextPath("/access");
		if (id != null) request.setCookies(new Cookie("JSESSIONID", id));
		MockHttpServletResponse response = new MockHttpServletResponse();
		f.doFilter(request, response, chain);
		return response;
	}

	/**
	 * Must match the key layout the filter writes, or stored and the ttl checks look at a
	 * different key.
	 */
	static String key(String id) {
		return "Platform:Session:" + id;
	}

	static SessionData stored(String id) {
		// The value is read as raw bytes because it is a serialized SessionData, not text.
		return (SessionData) DataSerializeUtils.objectDeserialized(jedis.get(key(id).getBytes()));
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so it gives up after about 10 seconds.
	 */
	static boolean heard(List<String> events, String id) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (events) {
				if (events.contains(id)) return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@BeforeClass
	public static void startFilter() throws Exception {
		filter = new SessionManagerFilter();
		filter.init(new MockFilterConfig(TestApp.start()));
		new SessionListenerContainer().addSessionListener(new HttpSessionListener() {
			public void sessionCreated(HttpSessionEvent event) {
				synchronized (created) {
					created.add(event.getSession().getId());
				}
			}
			public void sessionDestroyed(HttpSessionEvent event) {
				synchronized (destroyed) {
					destroyed.add(event.getSession().getId());
				}
			}
		});
		// The filter subscribes on its first request; wait until a created session is heard.
		for (int i = 0; i < 10; i++) {
			Chain chain = get(true, null, null);
			send(filter, null, chain);
			boolean subscribed = heard(created, chain.session.getId());
			// Each probe's key is deleted whether or not its event was heard, so failed attempts
			// leave nothing behind.
			jedis.del(key(chain.session.getId()));
			if (subscribed) return;
		}
		fail("no subscription");
	}

	@Test
	public void sessionIsKeptInRedisAcrossRequests() throws Exception {
		Chain none = get(false, null, null);
		// Without a cookie and with getSession(false), no session is made: no cookie is sent and
		// the chain sees null.
		assertEquals(0, send(filter, null, none).getCookies().length);
		assertNull(none.session);

		Chain first = new Chain() {
			HttpSession run(HttpServletRequest request) {
				HttpSession s = request.getSession();
				s.setAttribute("a", "1");
				assertSame(s, request.getSession(false));
				assertTrue(s.isNew());
				return s;
			}
		};
		MockHttpServletResponse response = send(filter, null, first);
		assertEquals(1, response.getCookies().length);
		Cookie cookie = response.getCookie("JSESSIONID");
		String id = cookie.getValue();
		// A new id is 32 upper-case hexadecimal characters.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		assertEquals(id, first.session.getId());
		assertEquals("/access", cookie.getPath());
		// Expects a time to live near 1800 seconds, leaving ten seconds of slack for the request.
		assertTrue(jedis.ttl(key(id)) > 1790);
		assertEquals("1", stored(id).getData().get("a"));

		Chain second = get(false, "b", "a");
		// A request for a known session gets no new cookie.
		assertEquals(0, send(filter, id, second).getCookies().length);
		assertEquals(id, second.session.getId());
		assertFalse(second.session.isNew());
		assertEquals("b-value", stored(id).getData().get("b"));
		assertFalse(stored(id).getData().containsKey("a"));

		// unchanged: not written back, time to live renewed
		byte[] before = jedis.get(key(id).getBytes());
		// Cutting the expiry to 100 seconds shows that the next request renews it: the ttl must be
		// above 1790 again while the stored bytes stay identical.
		jedis.expire(key(id), 100);
		Thread.sleep(5);
		Chain third = get(true, null, null);
		send(filter, id, third);
		assertEquals("b-value", third.session.getAttribute("b"));
		assertArrayEquals(before, jedis.get(key(id).getBytes()));
		assertTrue(jedis.ttl(key(id)) > 1790);

		// a change is saved even when the chain throws; an interval of 0 keeps the key
		try {
			send(filter, id, new Chain() {
				HttpSession run(HttpServletRequest request) {
					request.getSession().setAttribute("c", "3");
					// An interval of 0 must store the key without expiry, which Redis reports as a
					// ttl of -1.
					request.getSession().setMaxInactiveInterval(0);
					throw new IllegalStateException("page failed");
				}
			});
			fail();
		} catch (IllegalStateException e) {
			assertEquals("3", stored(id).getData().get("c"));
			assertEquals(-1L, jedis.ttl(key(id)));
		}
		jedis.del(key(id));
	}

	@Test
	public void invalidateDeletesTheKeyAndTheCookie() throws Exception {
		Chain chain = get(true, "a", null);
		String id = send(filter, null, chain).getCookie("JSESSIONID").getValue();
		assertTrue(heard(created, id));

		Chain invalidate = new Chain() {
			HttpSession run(HttpServletRequest request) {
				request.getSession(false).invalidate();
				return null;
			}
		};
		Cookie cookie = send(filter, id, invalidate).getCookie("JSESSIONID");
		// Invalidation answers with a cookie of max age 0 on the same path, which tells the
		// browser to drop it.
		assertEquals(0, cookie.getMaxAge());
		assertEquals("/access", cookie.getPath());
		assertFalse(jedis.exists(key(id)));
		assertTrue(heard(destroyed, id));

		Chain next = get(true, null, null);
		// The stale id sent again yields a different id and a new session.
		String newId = send(filter, id, next).getCookie("JSESSIONID").getValue();
		assertNotEquals(id, newId);
		assertTrue(next.session.isNew());

		// created and invalidated in one request: never stored, the last cookie drops it
		Cookie[] cookies = send(filter, null, new Chain() {
			HttpSession run(HttpServletRequest request) {
				request.getSession().invalidate();
				return null;
			}
		}).getCookies();
		// The response can carry two cookies, the one issued at creation and the dropping one; the
		// last is what counts, and cookies[0] holds the created id.
		cookie = cookies[cookies.length - 1];
		assertEquals(0, cookie.getMaxAge());
		assertFalse(jedis.exists(key(cookies[0].getValue())));

		// a session asked for after invalidate is a new one, and the old one stays gone
		Chain again = new Chain() {
			HttpSession run(HttpServletRequest request) {
				HttpSession old = request.getSession();
				old.invalidate();
				HttpSession s = request.getSession(true);
				assertNotEquals(old.getId(), s.getId());
				old.setAttribute("a", "late");
				s.setAttribute("b", "2");
				return s;
			}
		};
		// First pass without a cookie, second with newId, so the session invalidated in the chain
		// is first a new one and then a stored one.
		String[] ids = { null, newId };
		for (String from : ids) {
			cookies = send(filter, from, again).getCookies();
			cookie = cookies[cookies.length - 1];
			assertEquals(again.session.getId(), cookie.getValue());
			// Max age -1 is a browser-session cookie for the replacement id.
			assertEquals(-1, cookie.getMaxAge());
			assertEquals("2", stored(cookie.getValue()).getData().get("b"));
			jedis.del(key(cookie.getValue()));
		}
		assertFalse(jedis.exists(key(newId)));
	}

	@Test
	public void expiredKeyIsDestroyedAndReplaced() throws Exception {
		Chain chain = get(true, null, null);
		String id = send(filter, null, chain).getCookie("JSESSIONID").getValue();
		// After 50 ms Redis drops the key, and the filter must report that to the listener as a
		// destroyed session.
		jedis.pexpire(key(id), 50);
		assertTrue(heard(destroyed, id));

		Chain none = get(false, null, null);
		assertEquals(0, send(filter, id, none).getCookies().length);
		assertNull(none.session);
		Chain fresh = get(true, null, null);
		Cookie cookie = send(filter, id, fresh).getCookie("JSESSIONID");
		assertNotEquals(id, cookie.getValue());
		assertTrue(jedis.exists(key(cookie.getValue())));
		jedis.del(key(cookie.getValue()));
	}

	@Test
	public void closedManagerUsesTheContainerSession() throws Exception {
		SessionManagerFilter closed = new SessionManagerFilter();
		// The private field holds a String; it is set to "false" before init, so the filter starts
		// with its session manager off.
		Field open = SessionManagerFilter.class.getDeclaredField("isOpenSessionManager");
		open.setAccessible(true);
		open.set(closed, "false");
		closed.init(new MockFilterConfig(TestApp.start()));
		Chain chain = get(true, "a", null);
		assertEquals(0, send(closed, null, chain).getCookies().length);
		// With the manager off, the chain gets the mock container's own session and nothing
		// reaches Redis.
		assertTrue(chain.session instanceof MockHttpSession);
		assertFalse(jedis.exists(key(chain.session.getId())));
	}
}
