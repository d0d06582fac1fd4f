/*
 * Names the client interfaces the server knows. getByClientString maps the string a client sends
 * when it starts a session to one of them, and falls back to UNKNOWN for anything else.
 */
package com.welvitro.ccollab.datamodel;

/**
 * The user interface a request comes through, as named by the client string a client sends
 * when it starts a session.
 */
public enum ProductView {
    UNKNOWN("Unknown", null),
    WEB_INTERFACE("Web Interface", "webui");

    private final String name;
    /**
     * Null for UNKNOWN, so no client string can ever match it directly.
     */
    private final String clientString;

    ProductView(String name, String clientString) {
        this.name = name;
        this.clientString = clientString;
    }

    public String getName() {
        return name;
    }

    /** The view whose client string this is (case ignored); {@link #UNKNOWN} for any other. */
    public static ProductView getByClientString(String clientString) {
        for (ProductView view : values()) {
            // The null check skips UNKNOWN. Example: "WebUI" matches "webui" while ignoring case
            // and gives WEB_INTERFACE; a null or unlisted string gives UNKNOWN.
            if (view.clientString != null && view.clientString.equalsIgnoreCase(clientString)) {
                return view;
            }
        }
        return UNKNOWN;
    }
}
