/* Stand-in for the platform's per-thread data context: user context, locale and authorization of the running request. */
package com.allavan.data.datacontext;

import java.util.Locale;

public class DataContext {

	private final ContextStack contextStack = new ContextStack();

	private Locale currentLocale;

	private boolean authorized;

	/** Forgets everything: the stack is empty afterwards. */
	public void reset() {
		contextStack.clear();
		currentLocale = null;
		authorized = false;
	}

	public IMUODataContext getMUODataContext() {
		return contextStack.peek();
	}

	/** Becomes the top of the context stack (its size is 1 after the first call). */
	public void setMUODataContext(IMUODataContext muo) {
		contextStack.setTop(muo);
	}

	/** The session map of the current user context when it lives in an HttpSession, else null. */
	public ISessionMap getSessionCtx() {
		IMUODataContext muo = getMUODataContext();
		return muo instanceof MUODataContext ? ((MUODataContext) muo).getSessionMap() : null;
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	public void setCurrentLocale(Locale currentLocale) {
		this.currentLocale = currentLocale;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	/** null counts as false. */
	public void setAuthorized(Boolean authorized) {
		this.authorized = authorized != null && authorized.booleanValue();
	}

	public ContextStack getContextStack() {
		return contextStack;
	}
}
