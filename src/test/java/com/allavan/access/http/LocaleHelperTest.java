/*
 * Checks how LocaleHelper parses locale codes, how setting a locale during a request through
 * InterceptorFilter reaches the current data context and the session, and which error code it
 * throws when no usable context, session or locale is given.
 */
package com.allavan.access.http;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.HttpSessionMap;
import com.allavan.data.datacontext.ISessionMap;
import com.allavan.data.datacontext.MUODataContext;
import com.allavan.system.exception.EOSRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class LocaleHelperTest {

	@Test
	public void setLocaleDuringRequest() throws Exception {
		// The code splits on underscores into language and country, and everything after that
		// becomes the variant, "Traditional_WIN".
		Locale l = LocaleHelper.createLocale("es_ES_Traditional_WIN");
		assertEquals("es/ES/Traditional_WIN", l.getLanguage() + "/" + l.getCountry() + "/" + l.getVariant());
		assertEquals(new Locale("zh"), LocaleHelper.createLocale("zh"));
		assertEquals(Locale.CHINA, LocaleHelper.createLocale("zh_CN"));

		// The app is started only after the pure parsing checks, because the filter below needs
		// it.
		TestApp.start();
		final MockHttpSession session = new MockHttpSession();
		final List<Object> seen = new ArrayList<Object>();
		HttpServlet page = new HttpServlet() {
			@Override
			public void service(ServletRequest req, ServletResponse res) {
				// A null locale falls back to the JVM default in both the data context and the
				// session.
				LocaleHelper.setLocale((Locale) null);
				seen.add(DataContextManager.current().getCurrentLocale());
				seen.add(session.getAttribute("LOCALE"));
				LocaleHelper.setLocale("zh_CN");
				seen.add(DataContextManager.current().getCurrentLocale());
			}
		};
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/access/index.jsp");
		request.setContextPath("/access");
		request.setSession(session);
		new InterceptorFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain(page));
		Locale d = Locale.getDefault();
		// Default twice from the null call, then CHINA once "zh_CN" is set.
		assertEquals(Arrays.asList(d, d, Locale.CHINA), seen);
		assertEquals(Locale.CHINA, session.getAttribute(LocaleHelper.LOCALE_ATTRIBUTE_NAME));
	}

	/**
	 * Dispatches to the Locale or the String overload by runtime type, so a null goes to the
	 * String one; passes only when an EOSRuntimeException with the given code is thrown.
	 */
	private static void setLocale(Object locale, String code) {
		try {
			if (locale instanceof Locale)
				LocaleHelper.setLocale((Locale) locale);
			else
				LocaleHelper.setLocale((String) locale);
			fail("no " + code);
		} catch (EOSRuntimeException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void setLocaleErrors() {
		// After reset there is no request context, which yields 12101008.
		DataContextManager.current().reset();
		setLocale(Locale.US, "12101008");
		// A context whose session map root is a String instead of a session yields 12101009.
		DataContextManager.current().setMUODataContext(new MUODataContext(new MockHttpSession()) {
			@Override
			public ISessionMap getSessionMap() {
				return new HttpSessionMap(new MockHttpSession()) {
					@Override
					public Object getRootObject() {
						return "root";
					}
				};
			}
		});
		setLocale("zh_CN", "12101009");
		DataContextManager.current().reset();
		// A null locale string gives 12101010, as does the two-argument form with a null below.
		setLocale(null, "12101010");
		try {
			LocaleHelper.setLocale(Locale.US, null);
			fail();
		} catch (EOSRuntimeException e) {
			assertEquals("12101010", e.getCode());
		}
	}
}
