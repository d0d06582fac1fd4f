/*
 * Pairs a request's ID with its XML. getRequestBase64 encodes the XML afresh on each call and
 * leaves URL-encoding of the result to the caller.
 */
package com.welvitro.ccollab.sso.saml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A SAML 2.0 request to the identity provider (log in or log out), sent with the HTTP-Redirect
 * binding: its XML deflated and Base64-encoded.
 */
public class SamlRequest {

    private final String id;
    private final String xml;

    public SamlRequest(String id, String xml) {
        this.id = id;
        this.xml = xml;
    }

    /** The request's ID, which the identity provider's answer names. */
    public String getId() {
        return id;
    }

    public String getXml() {
        return xml;
    }

    /** The XML deflated (raw DEFLATE) and Base64-encoded, as the SAMLRequest parameter carries it. */
    public String getRequestBase64() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Setting nowrap to true gives raw DEFLATE without the zlib header, as the Redirect
        // binding expects. Closing the stream at the end of the try finishes the deflated data
        // before the bytes are read below.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            deflater.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
