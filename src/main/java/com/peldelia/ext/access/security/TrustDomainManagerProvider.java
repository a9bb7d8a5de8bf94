package com.peldelia.ext.access.security;

import com.allavan.access.client.MessageContext;
import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;

/**
 * Hands out the trust decision used by ServiceSecurityHandler.
 */
public class TrustDomainManagerProvider {

	private static final TrustDomainManagerProvider instance = new TrustDomainManagerProvider();

	private final ITrustDomainManager trustDomainManager = new SettingTrustDomainManager();

	public static TrustDomainManagerProvider getInstance() {
		return instance;
	}

	public ITrustDomainManager getTrustDomainManager() {
		return trustDomainManager;
	}

	/**
	 * Remote callers are trusted only when the user configuration says their identity needs no
	 * authentication here: module "SecuritySetting", group "userIdentity", key "needAuthention"
	 * set to "false". Absent, any other value or no configuration: not trusted, so the caller runs
	 * as the anonymous user (or is refused) by the isAllowAnonymous setting. Read on every call.
	 */
	static class SettingTrustDomainManager implements ITrustDomainManager {

		public boolean isTrustDomain(MessageContext msgContext) {
			Configuration userConf = ConfigurationFactory.getUserLocalConfiguration();
			if (userConf == null) {
				return false;
			}
			String needAuthention = userConf.getConfigValue("SecuritySetting", "userIdentity", "needAuthention");
			return needAuthention != null && "false".equalsIgnoreCase(needAuthention.trim());
		}
	}
}
