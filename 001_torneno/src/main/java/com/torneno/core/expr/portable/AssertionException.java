/*
 * Unchecked exception that records an assertion mismatch: the expected and actual objects, their
 * string forms, the path where they differ and a message, each read back through a getter.
 */
package com.torneno.core.expr.portable;

public class AssertionException extends RuntimeException {

	private Object expect;
	private Object actual;
	private String path;
	private String expectString;
	private String actualString;
	private String msg;
	
	public AssertionException() {
	}
	
	public AssertionException(Object expect, Object actual, final String path, final String expectString, final String actualString, final String msg) {
		super();
		this.expect = expect;
		this.actual = actual;
		this.path = path;
		this.expectString = expectString;
		this.actualString = actualString;
		this.msg = msg;
	}

	public Object getExpect() {
		return expect;
	}

	public Object getActual() {
		return actual;
	}

	public String getPath() {
		return path;
	}

	public String getExpectString() {
		return expectString;
	}

	public String getActualString() {
		return actualString;
	}

	@Override
	public String getMessage() {
		// The path is always appended; after the no-argument constructor both fields are null, so
		// this returns "null at null".
		return msg + " at " + path;
	}

}
