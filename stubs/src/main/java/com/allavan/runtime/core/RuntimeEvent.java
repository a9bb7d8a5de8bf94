/* Stand-in for the platform's runtime event: what started or stopped (the web app's servlet context at start-up). */
package com.allavan.runtime.core;

public class RuntimeEvent {

	private final Object source;

	public RuntimeEvent() {
		this(null);
	}

	public RuntimeEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}
}
