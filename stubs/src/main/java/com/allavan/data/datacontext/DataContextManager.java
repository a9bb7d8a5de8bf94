/* Stand-in for the platform's data context manager: one DataContext per thread. */
package com.allavan.data.datacontext;

public class DataContextManager {

	private static final ThreadLocal<DataContext> CURRENT = new ThreadLocal<DataContext>() {
		@Override
		protected DataContext initialValue() {
			return new DataContext();
		}
	};

	private DataContextManager() {
	}

	public static DataContext current() {
		return CURRENT.get();
	}

	/** Drops this thread's context; the next current() starts a fresh one. */
	public static void remove() {
		CURRENT.remove();
	}
}
