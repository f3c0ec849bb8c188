package com.torneno.common.event;

/**
 * Abstract class which you can use to create user events If you extend this
 * class, and then call addListener() on UserEventSource, the methods in this
 * class will be executed when the user logs in or out.
 */
public abstract class AbstractUserEventListener {
	/**
	 * UserEventListeners are configured to be called at a LOW priority. The
	 * lower the priority, the later the AbstractUserEventListener methods will
	 * be called when a user event fires.
	 */
	public static final int LOW_PRIORITY = 1;
	/**
	 * UserEventListeners are configured to be called at a MEDIUM priority. The
	 * lower the priority, the later the AbstractUserEventListener methods will
	 * be called when a user event fires.
	 */
	public static final int MEDIUM_PRIORITY = 2;
	/**
	 * UserEventListeners are configured to be called at a HIGH priority. The
	 * lower the priority, the later the AbstractUserEventListener methods will
	 * be called when a user event fires.
	 */
	public static final int HIGH_PRIORITY = 3;
	// call in the order of the priority
	private int _priority = MEDIUM_PRIORITY;

	/**
	 * Construct an AbstractUserEventListener with MEDIUM_PRIORITY
	 */
	public AbstractUserEventListener() {
		// The no-argument constructor leaves _priority at the MEDIUM_PRIORITY field initializer.
		super();
	}

	/**
	 * Construct an AbstractUserEventListener with a priority that you specifiy.
	 * 
	 * @param priority_
	 *            the priority to call user events
	 */
	public AbstractUserEventListener(int priority_) {
		// The value is not range-checked. Any int sorts correctly because the comparator in
		// UserEventSource orders higher values first.
		_priority = priority_;
	}

	/**
	 * Override this method if you want to get called during the login
	 * user-event
	 * 
	 * @param userEvent_
	 */
	public abstract void onLogin(UserEvent userEvent_);

	/**
	 * Override this method if you want to get called during the logout
	 * user-event
	 * 
	 * @param userEvent_
	 */
	public abstract void onLogout(UserEvent userEvent_);

	/**
	 * This is final so a subclass cannot report a priority other than the one it was constructed
	 * with. It is read by UserEventSource's comparator.
	 */
	final int getPriority() {
		return _priority;
	}
}
