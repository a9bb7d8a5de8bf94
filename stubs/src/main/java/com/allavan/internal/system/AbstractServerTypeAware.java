/* Stand-in for the platform's base server type description: the supported features can be switched off at start-up. */
package com.allavan.internal.system;

public abstract class AbstractServerTypeAware implements IServerTypeAware {

	private final String serverType;

	private volatile boolean ejbSupported;

	private volatile boolean jmsSupported;

	private volatile boolean earSupported;

	protected AbstractServerTypeAware(String serverType, boolean ejbSupported, boolean jmsSupported, boolean earSupported) {
		this.serverType = serverType;
		this.ejbSupported = ejbSupported;
		this.jmsSupported = jmsSupported;
		this.earSupported = earSupported;
	}

	public String getServerType() {
		return serverType;
	}

	public boolean isEjbSupported() {
		return ejbSupported;
	}

	public void setEjbSupported(boolean ejbSupported) {
		this.ejbSupported = ejbSupported;
	}

	public boolean isJmsSupported() {
		return jmsSupported;
	}

	public void setJmsSupported(boolean jmsSupported) {
		this.jmsSupported = jmsSupported;
	}

	public boolean isEarSupported() {
		return earSupported;
	}

	public void setEarSupported(boolean earSupported) {
		this.earSupported = earSupported;
	}
}
