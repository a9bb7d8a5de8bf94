/*
 * Holds the Http-Security settings from the "Access-Http" module of the user configuration.
 * INSTANCE reads them once, when the class loads, and the interceptors use them through INSTANCE.
 * Each further construction reads the configuration again. getServerType is the one exception: it
 * asks ServerTypeAwareManager on every call instead of caching.
 */
package com.allavan.access.http.security.config;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.internal.system.IServerTypeAware;
import com.allavan.internal.system.ServerTypeAwareManager;

import org.apache.commons.lang.StringUtils;

public class HttpSecurityConfig {
	public static final HttpSecurityConfig INSTANCE = new HttpSecurityConfig();

	private boolean isOpenSecurity = false;

	private boolean isAllInHttps = false;

	private String host = "";

	private String http_port = "";

	private String https_port = "";

	private String[] excludeUrls = {};

	private String[] regexs = {};

	public HttpSecurityConfig() {
		// Boolean.valueOf is true only for "true" in any letter case, so a missing setting (null)
		// means false.
		isOpenSecurity = Boolean.valueOf(getSecurityConfig("isOpenSecurity"));
		isAllInHttps = Boolean.valueOf(getSecurityConfig("isAllInHttps"));
		// A missing setting turns these fields into null, replacing the "" defaults.
		host = getSecurityConfig("host");
		http_port = getSecurityConfig("http-port");
		https_port = getSecurityConfig("https-port");
		String excludeUrlStr = getSecurityConfig("Exclude");
		// Comma-separated list. StringUtils.split drops empty tokens, so "a,,b" gives two entries,
		// but it does not trim, so "a, b" keeps " b" with its space.
		if (!StringUtils.isBlank(excludeUrlStr)) {
			excludeUrls = StringUtils.split(excludeUrlStr, ",");
		}

		String regexsStr = getSecurityConfig("regexs");
		if (!StringUtils.isBlank(regexsStr)) {
			regexs = StringUtils.split(regexsStr, ",");
		}
	}

	private String getSecurityConfig(String configName) {
		Configuration config = ConfigurationFactory.getUserConfiguration();
		// Yields null when there is no user configuration, which the constructor treats as unset.
		return config == null ? null : config.getConfigValue("Access-Http", "Http-Security", configName);
	}

	public String getServerType() {
		IServerTypeAware serverTypeAware = ServerTypeAwareManager.getCurrentServerTypeAware();
		if (serverTypeAware != null) {
			return serverTypeAware.getServerType();
		}
		return null;
	}

	public boolean isOpenSecurity() {
		return isOpenSecurity;
	}

	public boolean isAllInHttps() {
		return isAllInHttps;
	}

	public String getHost() {
		return host;
	}

	public String getHttp_port() {
		return http_port;
	}

	public String[] getRegexs() {
		return regexs;
	}

	public String getHttps_port() {
		return https_port;
	}

	/**
	 * Returns the field's own array, not a copy.
	 */
	public String[] getExcludeUrls() {
		return excludeUrls;
	}
}
