/*
 * Tests the mailto URLs built by MailtoURLBuilder: encoding of addresses and headers, how they are
 * joined, what is left out, and rejection of an empty recipient list.
 */
package com.welvitro.ccollab.webclient.common;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mailto URLs of the e-mail links (on the JVM the values are UTF-8 encoded, spaces as %20).
 */
class MailtoURLBuilderTest {

    @Test
    void recipientsAndHeadersAreEncodedAndJoined() {
        MailtoURLBuilder builder = new MailtoURLBuilder(Arrays.asList("ann@example.org", "bob@example.org"));
        builder.setSubject("Review 5 & more");
        // The example shows the joining and encoding rules: recipients are joined with ";", and
        // '@', ' ' and '&' become %40, %20 and %26, so the "&" in the subject cannot split the
        // query.
        assertEquals("mailto:ann%40example.org;bob%40example.org?subject=Review%205%20%26%20more", builder.toUrl());

        builder.addCC("cy@example.org");
        builder.addBCCs(Arrays.asList("di@example.org", "ed@example.org"));
        builder.setBody("Line 1\nLine 2");
        String url = builder.toUrl();
        assertTrue(url.startsWith("mailto:ann%40example.org;bob%40example.org?"), url);
        String query = url.substring(url.indexOf('?') + 1);
        // Only the set of headers is checked, not their order: four parameters, each given
        // exactly.
        assertEquals(4, query.split("&").length, url);
        assertTrue(Arrays.asList(query.split("&")).containsAll(Arrays.asList(
                "subject=Review%205%20%26%20more", "cc=cy%40example.org", "bcc=di%40example.org;ed%40example.org",
                "body=Line%201%0ALine%202")), url);
    }

    @Test
    void emptyHeadersAreLeftOutAndRecipientsAreRequired() {
        MailtoURLBuilder builder = new MailtoURLBuilder("ann@example.org");
        builder.setSubject("");
        builder.setBody(null);
        // An empty subject and a null body are both left out, so with no headers the URL has no
        // "?".
        assertEquals("mailto:ann%40example.org", builder.toUrl());
        assertEquals(builder.toUrl(), builder.toSafeUri().asString());

        // A builder with no recipients is rejected at construction rather than producing a bare
        // "mailto:".
        assertThrows(IllegalArgumentException.class, () -> new MailtoURLBuilder(Collections.<String>emptyList()));
    }
}
