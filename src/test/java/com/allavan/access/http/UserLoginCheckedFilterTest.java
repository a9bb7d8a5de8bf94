/*
 * Checks UserLoginCheckedFilter's include and exclude URL rules: it loads the user configuration
 * through AccessHttpConfigHandler, narrows the login settings, applies them and restores the
 * loaded settings afterwards.
 */
package com.allavan.access.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allavan.access.TestApp;
import com.allavan.access.http.mbean.AccessHttpConfigHandler;
import com.allavan.access.http.mbean.AccessHttpConfigModel;
import com.allavan.common.config.ConfigurationFactory;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

public class UserLoginCheckedFilterTest {

	/**
	 * A non-null user goes into a new session under "userObject"; with a null one the request has
	 * no session.
	 */
	private static MockHttpServletResponse filter(MockServletContext context, String path, Object user) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/access" + path);
		request.setContextPath("/access");
		if (user != null) {
			MockHttpSession session = new MockHttpSession(context);
			session.setAttribute("userObject", user);
			request.setSession(session);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockFilterChain chain = new MockFilterChain();
		new UserLoginCheckedFilter().doFilter(request, response, chain);
		// Rule for every call: the filter either redirects or passes the request down the chain,
		// never both and never neither.
		assertEquals(response.getRedirectedUrl() == null, chain.getRequest() != null);
		return response;
	}

	@Test
	public void includedUrlNeedsASessionUserExcludedUrlPasses() throws Exception {
		MockServletContext context = TestApp.start();
		// The handler reads the same user configuration file that start-up uses.
		AccessHttpConfigHandler handler = new AccessHttpConfigHandler(new String[] { ConfigurationFactory.getUserConfigFile().getPath() });
		AccessHttpConfigModel model = handler.doLoad();
		model.setLoginIncludeUrls("/secure/*");
		// The exclude rule sits inside the include rule and wins for its paths.
		model.setLoginExcludeUrls("/secure/open/*");
		model.setLoginErrorPage("/common/error.jsp");
		handler.doApply(model);
		try {
			// The redirect target carries the context path before the configured page.
			assertEquals("/access/common/error.jsp", filter(context, "/secure/a.jsp", null).getRedirectedUrl());
			assertNull(filter(context, "/secure/a.jsp", "user").getRedirectedUrl());
			assertNull(filter(context, "/secure/open/a.jsp", null).getRedirectedUrl());
		} finally {
			// Applying a freshly loaded model puts back the shipped settings for the other tests.
			handler.doApply(handler.doLoad());
		}
		// the shipped settings leave every URL open
		assertNull(filter(context, "/secure/a.jsp", null).getRedirectedUrl());
	}
}
