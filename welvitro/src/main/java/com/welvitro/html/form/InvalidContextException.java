/*
 * Unchecked exception with an optional message; callers need not declare or catch it.
 */
package com.welvitro.html.form;

public class InvalidContextException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidContextException() {
    }

    public InvalidContextException(String message) {
        super(message);
    }

}
