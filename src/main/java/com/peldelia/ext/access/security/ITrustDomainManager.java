package com.peldelia.ext.access.security;

import com.allavan.access.client.MessageContext;

/**
 * Decides whether a remote caller is trusted, that is whether its authorization flag and user
 * context are taken as they come.
 */
public interface ITrustDomainManager {

	boolean isTrustDomain(MessageContext msgContext);
}
