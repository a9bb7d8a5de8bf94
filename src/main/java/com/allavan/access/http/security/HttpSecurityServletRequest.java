package com.allavan.access.http.security;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.validator.html.AntiSamy;

/**
 * A request whose parameters come out cleaned by the AntiSamy policy that HttpSecurityWebInterceptor
 * loaded. When the text cannot be scanned (no policy, a scan error) it comes out HTML-escaped
 * instead, so no markup passes unchecked.
 */
public class HttpSecurityServletRequest extends HttpServletRequestWrapper {

	private static final Logger logger = TraceLoggerFactory.getLogger(HttpSecurityServletRequest.class);

	private final AntiSamy antiSamy;

	private Map<String, String[]> cleanParameterMap;

	private volatile boolean scanFailureLogged = false;

	public HttpSecurityServletRequest(HttpServletRequest request, AntiSamy antiSamy) {
		super(request);
		this.antiSamy = antiSamy;
	}

	/**
	 * The text cleaned by the policy; null stays null.
	 */
	public String filterString(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		if (antiSamy != null) {
			try {
				return antiSamy.scan(text).getCleanHTML();
			} catch (Exception e) {
				// Logged once per request: without a policy every parameter fails the same way.
				if (!scanFailureLogged) {
					scanFailureLogged = true;
					logger.error("the request text could not be scanned, it is escaped instead", e);
				}
			}
		}
		return StringEscapeUtils.escapeHtml(text);
	}

	@Override
	public String getParameter(String name) {
		return filterString(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		return filterValues(super.getParameterValues(name));
	}

	@Override
	public synchronized Map<String, String[]> getParameterMap() {
		if (cleanParameterMap == null) {
			Map<String, String[]> raw = super.getParameterMap();
			Map<String, String[]> clean = new LinkedHashMap<String, String[]>();
			if (raw != null) {
				for (Map.Entry<String, String[]> entry : raw.entrySet()) {
					clean.put(entry.getKey(), filterValues(entry.getValue()));
				}
			}
			cleanParameterMap = Collections.unmodifiableMap(clean);
		}
		return cleanParameterMap;
	}

	private String[] filterValues(String[] values) {
		if (values == null) {
			return null;
		}
		String[] clean = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			clean[i] = filterString(values[i]);
		}
		return clean;
	}
}
