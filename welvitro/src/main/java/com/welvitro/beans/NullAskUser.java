/*
 * One shared instance, kept unique by the private constructor, returns null for every prompt,
 * password prompts included, without reading input.
 */
package com.welvitro.beans;

/**
 * For work with nobody to ask (the server): every question stays unanswered, so a missing value
 * stays missing.
 */
public final class NullAskUser implements IAskUser {
    public static final NullAskUser INSTANCE = new NullAskUser();

    private NullAskUser() {
    }

    @Override
    public String askUser(String prompt, String defaultValue) {
        return null;
    }

    @Override
    public String askUserPassword(String prompt) {
        return null;
    }
}
