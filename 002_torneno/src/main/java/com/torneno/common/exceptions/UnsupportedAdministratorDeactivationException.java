package com.torneno.common.exceptions;

import com.torneno.suiteapi.common.exceptions.InvalidUserException;

/**
 * This exception is thrown when modifying the administrator user is attempted in a way that is not supported.
 */
public class UnsupportedAdministratorDeactivationException extends InvalidUserException {

	/**
	 * Creates a new <code>UnsupportedAdministratorDeactivationException</code> instance.
	 */
	public UnsupportedAdministratorDeactivationException() {
		// Neither constructor adds state. Only the type tells this case apart from other
		// InvalidUserException cases.
		super();
	}

	/**
	 * Creates a new <code>UnsupportedAdministratorDeactivationException</code> instance.
	 *
	 * @param msg
	 *          the detail message
	 */
	public UnsupportedAdministratorDeactivationException(String msg) {
		super(msg);
	}


}
