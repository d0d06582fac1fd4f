/*
 * Shared, stateless ContentEncoder that HTML-escapes text through the ESAPI encoder, so it can sit
 * safely between tags.
 */
package com.welvitro.encoders;

import com.welvitro.text.ContentEncoder;

import org.owasp.esapi.ESAPI;

public final class HtmlContentEncoder implements ContentEncoder {
    private HtmlContentEncoder() {
    }
    public static final HtmlContentEncoder INSTANCE = new HtmlContentEncoder();
    public String encode( String content ) {
        return ESAPI.encoder().encodeForHTML( content );
    }
}
