/* Stand-in for the platform's concurrency counter: the requests of an application that are running now. */
package com.peldelia.ext.common.l7e;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcurrencyManager {

	private static final ConcurrentMap<String, ConcurrencyManager> MANAGERS = new ConcurrentHashMap<String, ConcurrencyManager>();

	/** Running requests by id; an id entered twice must exit twice. */
	private final ConcurrentMap<String, AtomicInteger> running = new ConcurrentHashMap<String, AtomicInteger>();

	private ConcurrencyManager() {
	}

	public static ConcurrencyManager getInstance(String appName) {
		String key = appName == null ? "" : appName;
		ConcurrencyManager manager = MANAGERS.get(key);
		if (manager == null) {
			MANAGERS.putIfAbsent(key, new ConcurrencyManager());
			manager = MANAGERS.get(key);
		}
		return manager;
	}

	public synchronized void entry(String id) {
		AtomicInteger count = running.get(id);
		if (count == null) {
			running.put(id, new AtomicInteger(1));
		} else {
			count.incrementAndGet();
		}
	}

	public synchronized void exit(String id) {
		AtomicInteger count = running.get(id);
		if (count != null && count.decrementAndGet() <= 0) {
			running.remove(id);
		}
	}

	/** The number of distinct ids entered and not yet left. */
	public synchronized long getConcurrencyCount() {
		return running.size();
	}
}
