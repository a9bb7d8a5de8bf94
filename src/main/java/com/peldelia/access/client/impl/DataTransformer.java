/*
 * Contract for changing an InvokeRequest in place; implementations return nothing.
 */
package com.peldelia.access.client.impl;

import com.allavan.access.client.InvokeRequest;

public interface DataTransformer {

	void transform(InvokeRequest req);
}
