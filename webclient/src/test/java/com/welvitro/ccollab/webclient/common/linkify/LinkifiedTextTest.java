/*
 * Tests LinkifiedText with URL and file link factories. Each factory walks the text range by
 * range, splitting plain ranges around the links it finds and recording each link's spec.
 * Unlinkifying one factory merges its links back into plain text. The tests also cover which
 * strings a factory refuses to link.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.gwt.place.shared.Place;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Linking a user's text: which parts become links, and taking a factory's links off again.
 */
class LinkifiedTextTest {

    /**
     * Two URLs, the first followed by a sentence period that must stay out of the link.
     */
    private static final String TEXT = "See https://example.org/review/5. Then ftp://files.example.org/a too";

    /**
     * Runs one factory over the whole text, as the linkifiers do, one range after the other.
     */
    private static int linkifyAll(LinkifiedText text, ILinkFactory factory) {
        // A one-element array, because the lambda can only change a value held in a final
        // variable.
        final int[] changes = {0};
        LinkifiedText.Range range = text.getFirstRange();
        while (range != null) {
            // linkify returns the next range to visit, or null after the last, and calls the
            // callback once for each change it makes.
            range = text.linkify(factory, range, () -> changes[0]++);
        }
        return changes[0];
    }

    private static List<String> linkedParts(LinkifiedText text) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<LinkifiedText.Range, LinkifiedText.LinkSpec> entry : text.getRanges().entrySet()) {
            // Plain ranges map to null, so only the linked parts are collected.
            if (entry.getValue() != null) {
                parts.add(entry.getKey().subString(text.getText()));
            }
        }
        return parts;
    }

    @Test
    void everyUrlIsLinkedWithoutItsTrailingPunctuation() {
        LinkifiedText text = new LinkifiedText(TEXT);
        UrlLinkFactory factory = new UrlLinkFactory();

        assertEquals(2, linkifyAll(text, factory));
        assertEquals(List.of("https://example.org/review/5", "ftp://files.example.org/a"), linkedParts(text));
        // Plain and linked ranges still cover the whole text: plain, link, plain, link, plain.
        assertEquals(5, text.getRanges().size());
        // A second pass finds nothing new.
        assertEquals(0, linkifyAll(text, factory));
    }

    @Test
    void removingAFactoryMergesItsLinksBackIntoPlainText() {
        LinkifiedText text = new LinkifiedText(TEXT);
        UrlLinkFactory factory = new UrlLinkFactory();
        linkifyAll(text, factory);

        LinkifiedText.Range range = text.getFirstRange();
        int changes = 0;
        while (range != null) {
            final int[] changed = {0};
            // unLinkify also returns the next range; each change is counted separately and then
            // summed.
            range = text.unLinkify(factory, range, () -> changed[0]++);
            changes += changed[0];
        }
        assertEquals(2, changes);
        assertTrue(linkedParts(text).isEmpty());
        // With both links removed, the five ranges merge back into one plain range covering the
        // whole text.
        assertEquals(1, text.getRanges().size());
    }

    @Test
    void shortenedUrlsAndTextWithoutUrlsAreNotLinked() {
        UrlLinkFactory factory = new UrlLinkFactory();
        assertNull(factory.findLink("no link in www.example.org here"));
        // A URL followed by "..." was shortened for display, so it is not linked.
        assertNull(factory.findLink("see http://example.org/very/long..."));
    }

    @Test
    void aFileNameIsLinkedWholeWhereAnotherFileNameIsItsPrefix() {
        // Only getToken is needed, because the factory builds its hrefs from a place's token.
        AppPlaceHistoryMapper mapper = new AppPlaceHistoryMapper() {
            @Override
            public Place getPlace(String token) {
                return null;
            }

            @Override
            public String getToken(Place place) {
                return new ReviewFilePlace.Tokenizer().getToken((ReviewFilePlace) place);
            }
        };
        // "test.cpp" matches only the path "src/test.cpp", so its value 12 and the first argument
        // 5 make up the expected href "#review=5/version=12". The shorter "test.c" is not linked
        // inside it, and one change is counted.
        FileLinkFactory factory = FileLinkFactory.create(5, null, Map.of("src/test.c", 11, "src/test.cpp", 12), mapper);
        LinkifiedText text = new LinkifiedText("Fixed in test.cpp");

        assertEquals(1, linkifyAll(text, factory));
        assertEquals(List.of("test.cpp"), linkedParts(text));
        assertTrue(text.getRanges().values().stream().anyMatch(
                link -> link != null && link.getHref().asString().equals("#review=5/version=12")));
    }
}
