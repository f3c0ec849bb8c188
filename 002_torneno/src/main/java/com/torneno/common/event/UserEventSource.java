package com.torneno.common.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * User event aggregator, when a user logs in or out, the respective method is
 * called on all listeners. The methods can do any work for the user at that
 * time. Class AbstractUserEventListener defines the class that you should
 * extend to move behavior into a user event.<br>
 * 
 * To add this integration and expand your own logic, you need to add the
 * servlet listener to the webapp descriptor.
 * 
 * <pre>
 * 
 * 	&lt;listener&gt;
 * 		&lt;listener-class&gt;
 * 			com.torneno.common.event.HttpSessionListenerImpl
 * 		&lt;/listener-class&gt;
 * 	&lt;/listener&gt;
 * 
 * </pre>
 * 
 */
public final class UserEventSource extends AbstractUserEventListener {
	private static final String LOG_NAME = UserEventSource.class.getName();
	private static final Logger LOG = Logger.getLogger(LOG_NAME);
	/**
	 * This list is never mutated in place. Writers build a sorted copy under the lock and swap it
	 * in, so a list already handed to a reader never changes.
	 */
	protected volatile List _listeners = new ArrayList();
	@SuppressWarnings("unchecked")
	private static Comparator _userEventPriorityComparator = new Comparator() {
		// Nulls sort first, then higher priorities: HIGH (3), MEDIUM (2), LOW (1). Equal
		// priorities return 0, and Collections.sort is stable, so those keep insertion order.
		public int compare(Object o1_, Object o2_) {
			if (o1_ == null) {
				return -1;
			}
			if (o2_ == null) {
				return 1;
			}
			AbstractUserEventListener ul1 = (AbstractUserEventListener) o1_;
			AbstractUserEventListener ul2 = (AbstractUserEventListener) o2_;
			int priority1 = ul1.getPriority();
			int priority2 = ul2.getPriority();
			if (priority1 > priority2) {
				return -1;
			}
			else if (priority1 == priority2) {
				return 0;
			}
			return 1;
		}
	};

	protected static final UserEventSource _instance = new UserEventSource();

	/**
	 * Singleton creation.
	 */
	public static UserEventSource getInstance() {
		return _instance;
	}

	private UserEventSource() {
	}

	/**
	 * Add a listener
	 * 
	 * @param listener_
	 */
	public synchronized void addListener(AbstractUserEventListener listener_) {
		// Copy, add and sort before assigning, so the field only ever points at a fully sorted
		// list.
		ArrayList tmp = new ArrayList(_listeners);
		tmp.add(listener_);
		Collections.sort(tmp, _userEventPriorityComparator);
		_listeners = tmp;
	}

	public synchronized void removeListener(AbstractUserEventListener listener_) {
		ArrayList tmp = new ArrayList(_listeners);
		// Removes only the first element equal to the argument. An absent listener leaves the list
		// unchanged.
		tmp.remove(listener_);
		Collections.sort(tmp, _userEventPriorityComparator);
		_listeners = tmp;
	}

	/**
	 * Returns an array copy of the current list, so events iterate a fixed snapshot even if
	 * listeners are added meanwhile.
	 */
	protected AbstractUserEventListener[] getListeners() {
		// doing this
		// is faster than synchronizing it... as long as there are not many
		// possible listeners
		return (AbstractUserEventListener[]) _listeners
				.toArray(new AbstractUserEventListener[] {});
	}

	/**
	 * {@inheritDoc}
	 */
	public void onLogin(UserEvent userEvent_) {
		AbstractUserEventListener[] listeners = getListeners();
		if (LOG.isDebugEnabled()) {
			LOG.debug("onLogin " + userEvent_ + ", listener count = "
					+ listeners.length);
		}
		// A failing listener is logged and the remaining listeners still run. Only Exception is
		// caught, so an Error stops the loop.
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].onLogin(userEvent_);
			}
			catch (Exception e) {
				LOG.error("UserEvent listener failed: onLogin " + e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void onLogout(UserEvent userEvent_) {
		AbstractUserEventListener[] listeners = getListeners();
		if (LOG.isDebugEnabled()) {
			LOG.debug("onLogout " + userEvent_ + ", listener count = "
					+ listeners.length);
		}
		for (int i = 0; i < listeners.length; i++) {
			try {
				listeners[i].onLogout(userEvent_);
			}
			catch (Exception e) {
				LOG.error("UserEvent listener failed: onLogout " + e);
			}
		}
	}
}
