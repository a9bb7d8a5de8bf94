/* Stand-in for the platform's context stack: the request id of the current call; no engine pushes nested calls here. */
package com.allavan.data.datacontext;

import java.util.UUID;

public class ContextStack {

	private String uniqueID;

	/** The request id; one is made up when none was set. */
	public String getUniqueID() {
		if (uniqueID == null) {
			uniqueID = UUID.randomUUID().toString();
		}
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	/** The nested calls on the stack: none, as no engine runs here. */
	public int size() {
		return 0;
	}

	public void clear() {
		uniqueID = null;
	}
}
