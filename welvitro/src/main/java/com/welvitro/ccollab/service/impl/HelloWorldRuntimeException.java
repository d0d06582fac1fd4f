/*
 * Unchecked exception thrown by the sample service's custom exception operations.
 */
package com.welvitro.ccollab.service.impl;

public class HelloWorldRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HelloWorldRuntimeException(String message) {
        super(message);
    }

}
