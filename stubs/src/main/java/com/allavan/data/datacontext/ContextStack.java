/* Stand-in for the platform's context stack: the user contexts of the current call and the request id. */
package com.allavan.data.datacontext;

import java.util.LinkedList;
import java.util.UUID;

public class ContextStack {

	private final LinkedList<IMUODataContext> frames = new LinkedList<IMUODataContext>();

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

	public int size() {
		return frames.size();
	}

	public void push(IMUODataContext muo) {
		frames.addFirst(muo);
	}

	public IMUODataContext pop() {
		return frames.isEmpty() ? null : frames.removeFirst();
	}

	public IMUODataContext peek() {
		return frames.isEmpty() ? null : frames.getFirst();
	}

	/** Replaces the top frame (pushes one on an empty stack); null removes the top frame. */
	public void setTop(IMUODataContext muo) {
		if (!frames.isEmpty()) {
			frames.removeFirst();
		}
		if (muo != null) {
			frames.addFirst(muo);
		}
	}

	public void clear() {
		frames.clear();
		uniqueID = null;
	}
}
