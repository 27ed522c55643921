/*
 * An Error subclass, so unchecked; each of its four constructors passes message and cause straight
 * to Error.
 */
package ru.g4.jrde;

public class EJRDEError extends Error {

	private static final long serialVersionUID = 2313141266572267881L;

	public EJRDEError() {
		super();
	}

	public EJRDEError(String message) {
		super(message);
	}

	public EJRDEError(String message, Throwable cause) {
		super(message, cause);
	}

	public EJRDEError(Throwable cause) {
		super(cause);
	}

}
