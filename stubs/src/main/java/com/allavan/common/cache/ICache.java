/* Stand-in for the platform's cache: the keyed store a cache loader fills. */
package com.allavan.common.cache;

public interface ICache {

	Object get(Object key);

	void put(Object key, Object value);

	Object remove(Object key);
}
