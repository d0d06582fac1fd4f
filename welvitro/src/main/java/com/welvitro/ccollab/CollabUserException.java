/*
 * Specializes CollabException with a message, a message plus a cause, or a protected no-argument
 * form.
 */
package com.welvitro.ccollab;

public class CollabUserException
	extends CollabException
{
	private static final long serialVersionUID = 8455081305785293221L;

	protected CollabUserException() {}

	public CollabUserException(String message) {
		super(message);
	}

	public CollabUserException(String message, Throwable e) {
		super(message, e);
	}

}
