/* Stand-in for the platform's cache loader: reads, writes and preloads the entries behind a cache. */
package com.allavan.common.cache;

import java.util.Map;

public interface ICacheLoader {

	void setCache(ICache cache);

	Object get(Object key);

	void put(Object key, Object value);

	Object remove(Object key);

	Map preLoad();
}
