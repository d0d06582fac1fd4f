/*
 * Two prompts: plain text with a proposed default, and a password without one; NullAskUser answers
 * neither.
 */
package com.welvitro.beans;

/**
 * Asks the person at the keyboard for a missing value (a user name, a password); null when no
 * answer is given.
 */
public interface IAskUser {
    public String askUser(String prompt, String defaultValue);

    public String askUserPassword(String prompt);
}
