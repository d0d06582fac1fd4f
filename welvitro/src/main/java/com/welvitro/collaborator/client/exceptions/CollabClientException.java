/*
 * A checked exception with only the default constructor, so it carries no message or cause.
 */
package com.welvitro.collaborator.client.exceptions;

/**
 * A failure in a client-side operation of the review client interface.
 */
public class CollabClientException extends Exception {
    private static final long serialVersionUID = 1L;
}
