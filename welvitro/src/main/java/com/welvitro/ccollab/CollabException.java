/*
 * Unchecked application exception that carries a message, a cause or both, and adds no fields of
 * its own.
 */
package com.welvitro.ccollab;

public class CollabException extends RuntimeException {
	private static final long serialVersionUID = 2766423032463271622L;

	protected CollabException() {

	}

	public CollabException(String message) {
		super(message);
	}

	public CollabException(String message, Throwable e) {
		super(message, e);
	}

	public CollabException(Throwable e) {
		super(e);
	}

}
