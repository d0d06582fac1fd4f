/*
 * Unchecked, so command code can throw it without declaring it; the caller reads the code through
 * getCode and the text through getMessage.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

/**
 * An error that a JSON command answers with: a code the client can test for and a message for the
 * user.
 */
public class JsonError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String code;

    public JsonError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
