/*
 * Checks that each web-client place tokenizer turns a place into a history token and parses it
 * back into an equal place. Review-file tokens are slash-separated key=value parts in a fixed
 * order: review, promote, version, location. Promote appears only when set, and location only when
 * not overall. Malformed parts make getPlace throw, while the other places use a single key=value
 * part, a bare word, or nothing.
 */
package com.welvitro.ccollab.webclient.place;

import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * History tokens of the web client's places: a token written and parsed back gives the same place.
 */
class PlaceTokenizersTest {

    @Test
    void reviewFileTokenIsWrittenAndParsedBack() {
        ReviewFilePlace.Tokenizer tokenizer = new ReviewFilePlace.Tokenizer();
        // The fourth argument is the promote flag, so true here makes the token carry
        // promote=true.
        ReviewFilePlace place = new ReviewFilePlace(5, 9, new LineLocator(42), true);

        String token = tokenizer.getToken(place);
        // The location part is whatever LocatorParamCodec makes of the locator, so the expected
        // text follows that codec and not a fixed spelling.
        assertEquals("review=5/promote=true/version=9/location=" + LocatorParamCodec.encodeParam(new LineLocator(42)), token);

        ReviewFilePlace parsed = tokenizer.getPlace(token);
        assertEquals(place, parsed);
        // Only a location reached without promote counts as coming from a comment's link.
        assertFalse(parsed.getFromCommentLocationLinks());
        // The same token without promote parses to a place whose getFromCommentLocationLinks is
        // true, so the two are never both set by parsing.
        assertTrue(tokenizer.getPlace("review=5/version=9/location=" + LocatorParamCodec.encodeParam(new LineLocator(42)))
                .getFromCommentLocationLinks());

        // The overall location writes no location part and comes back as the overall locator.
        ReviewFilePlace overall = new ReviewFilePlace(5, 9, OverallLocator.INSTANCE, false);
        // Promote false writes no promote part, so only review and version remain.
        assertEquals("review=5/version=9", tokenizer.getToken(overall));
        assertEquals(overall, tokenizer.getPlace("review=5/version=9"));
    }

    @Test
    void malformedReviewFileTokensAreRejected() {
        ReviewFilePlace.Tokenizer tokenizer = new ReviewFilePlace.Tokenizer();
        // Each of these ends in IllegalStateException rather than a place with defaults: a version
        // that is not a number, a promote that is neither true nor false, and a key the tokenizer
        // does not know.
        assertThrows(IllegalStateException.class, () -> tokenizer.getPlace("review=5/version=x"));
        assertThrows(IllegalStateException.class, () -> tokenizer.getPlace("review=5/promote=maybe/version=9"));
        assertThrows(IllegalStateException.class, () -> tokenizer.getPlace("review=5/version=9/anchor=3"));
    }

    @Test
    void reviewSummaryAdminAndLoginTokensAreWrittenAndParsedBack() {
        ReviewSummaryPlace.Tokenizer review = new ReviewSummaryPlace.Tokenizer();
        assertEquals("id=17", review.getToken(new ReviewSummaryPlace(17)));
        assertEquals(new ReviewSummaryPlace(17), review.getPlace("id=17"));
        // A bare number without the id= key is refused, though only some RuntimeException is
        // required.
        assertThrows(RuntimeException.class, () -> review.getPlace("17"));

        AdminPlace.Tokenizer admin = new AdminPlace.Tokenizer();
        AdminPlace themes = admin.getPlace("settingsGroup=WebUI_Themes");
        assertEquals("WebUI_Themes", themes.getSettingsGroup());
        assertEquals("settingsGroup=WebUI_Themes", admin.getToken(themes));
        // No group gives an empty group, written back as an empty token.
        assertEquals("", admin.getToken(admin.getPlace("")));

        LoginPlace.Tokenizer login = new LoginPlace.Tokenizer();
        // The redirect value keeps its own '#', ':' and '=' characters, so the tokenizer takes
        // everything after the first '=' and writes it back unescaped.
        LoginPlace redirect = login.getPlace("redirectTo=ui#review:id=17");
        assertEquals("ui#review:id=17", redirect.getRedirectTo());
        assertEquals("redirectTo=ui#review:id=17", login.getToken(redirect));
    }

    @Test
    void dashboardAndLogoutTokensCarryNothing() {
        DashboardPlace.Tokenizer dashboard = new DashboardPlace.Tokenizer();
        assertEquals("dashboard", dashboard.getToken(DashboardPlace.INSTANCE));
        // getPlace hands back the shared INSTANCE, not a new object.
        assertSame(DashboardPlace.INSTANCE, dashboard.getPlace("dashboard"));

        LogoutPlace.Tokenizer logout = new LogoutPlace.Tokenizer();
        LogoutPlace place = logout.getPlace("");
        assertEquals("", logout.getToken(place));
        // Parsing the empty token again yields the very same object.
        assertSame(place, logout.getPlace(logout.getToken(place)));
    }
}
