/* Stand-in for the platform's licence check: this build carries no licence, so every check refuses. */
package com.peldelia.ext.common.l7e;

public class ImprimaturMgr {

	private static final String INVALID_REASON = "no licence: this build carries no licence";

	private ImprimaturMgr() {
	}

	public static boolean isValid() {
		return false;
	}

	public static String getInvalidReason() {
		return INVALID_REASON;
	}

	public static boolean checkComponent(String component, String value) {
		return false;
	}

	public static int getAuthorizedConcurrency() {
		return 0;
	}
}
