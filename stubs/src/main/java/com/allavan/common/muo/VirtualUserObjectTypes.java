/* Stand-in for the platform's virtual user types: users that stand for a caller with no login. */
package com.allavan.common.muo;

public class VirtualUserObjectTypes {

	/** The anonymous user of portal access and of anonymous service calls. */
	public static final String PORTAL_USER = "PortalUser";

	private VirtualUserObjectTypes() {
	}
}
