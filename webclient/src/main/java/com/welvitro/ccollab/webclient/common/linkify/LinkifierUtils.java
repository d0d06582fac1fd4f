package com.welvitro.ccollab.webclient.common.linkify;

class LinkifierUtils {
    private static final String LINKIFICATION_DELIMITER = "_";

    /**
     * For <div>-delimited html, adds a space and LINKIFICATION_DELIMITER after each '>' so that empty lines
     * are kept through linkification. {@link #formatTextToLinkify} and {@link #formatLinkifiedText} remove
     * the padding again.
     */
    static String preformatTextToLinkify(String html) {
        // Example: "<div></div>" becomes "<div> _</div> _", so an empty line has content. "_http"
        // is then reverted so a URL directly after a tag stays whole.
        String result = html;
        if (html != null && html.contains("<div>")) {
            result = html.replace(">", "> " + LINKIFICATION_DELIMITER)
                    .replace(LINKIFICATION_DELIMITER + "http", "http");
        }
        return result;
    }

    static String formatTextToLinkify(String html) {
        return html.replace(" " + LINKIFICATION_DELIMITER, "");
    }

    static String formatLinkifiedText(String html) {
        String result = html;
        if (html.contains("<div>")) {
            result = html.replace("> " + LINKIFICATION_DELIMITER, ">")
                    .replace("> ", ">")
                    .replace("<a", " <a")
                    .replace("</a>", "</a> ")
                    .replace("  ", " ")
                    .replace("div> <a", "div><a");
        }
        return result;
    }
}
