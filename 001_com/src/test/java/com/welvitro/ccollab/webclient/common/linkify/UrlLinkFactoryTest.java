package com.welvitro.ccollab.webclient.common.linkify;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Which part of a user's text becomes a web link.
 */
class UrlLinkFactoryTest {

    @Test
    void urlIsLinkedWithoutTheTrailingPunctuation() {
        UrlLinkFactory factory = new UrlLinkFactory();
        String text = "See HTTPS://example.org/review/5. Thanks";

        LinkRangeSpec link = factory.findLink(text);
        assertEquals(4, link.getStartOffset());
        assertEquals("HTTPS://example.org/review/5", text.substring(link.getStartOffset(), link.getEndOffset()));
        assertEquals("HTTPS://example.org/review/5", link.getHref().asString());
        assertTrue(link.isExternal());
    }

    @Test
    void textWithoutUrlOrWithCutOffUrlIsNotLinked() {
        UrlLinkFactory factory = new UrlLinkFactory();
        assertNull(factory.findLink("no link in www.example.org here"));
        // A URL followed by "..." was shortened for display, so it is not linked.
        assertNull(factory.findLink("see http://example.org/very/long..."));
    }
}
