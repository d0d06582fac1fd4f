package com.welvitro.encoders;

import com.welvitro.text.ContentEncoder;

public final class NopContentEncoder implements ContentEncoder {
    private NopContentEncoder() {
    }

    public static final NopContentEncoder INSTANCE = new NopContentEncoder();

    /**
     * Hands back exactly what it receives, null included, so callers get no escaping from this
     * encoder.
     */
    public String encode( String content ) {
        return content;  // this is a NOP encoder - return without any changes
    }
}
