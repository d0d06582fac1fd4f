/*
 * Declares the history mapper whose implementation GWT generates from the tokenizers listed here.
 * Each place's Tokenizer converts between its Place and the URL history token, which lets
 * back/forward and bookmarked URLs be turned back into places for the activity mapper.
 */
package com.welvitro.ccollab.webclient;

import com.google.gwt.place.shared.PlaceHistoryMapper;
import com.google.gwt.place.shared.WithTokenizers;
import com.welvitro.ccollab.webclient.place.AdminPlace;
import com.welvitro.ccollab.webclient.place.DashboardPlace;
import com.welvitro.ccollab.webclient.place.LoginPlace;
import com.welvitro.ccollab.webclient.place.LogoutPlace;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.ccollab.webclient.place.ReviewSummaryPlace;
import com.welvitro.ccollab.webclient.place.StarterPagePlace;

/**
 * PlaceHistoryMapper interfaces are typically only responsible for determining
 * the relative URLs (tokens) that represent individual Places.
 */
@WithTokenizers({
    // Only these place types get tokenizers; LegacyUIPlace, which the activity mapper does handle,
    // is not listed here.
    AdminPlace.Tokenizer.class,
    DashboardPlace.Tokenizer.class,
    LoginPlace.Tokenizer.class,
    LogoutPlace.Tokenizer.class,
    ReviewSummaryPlace.Tokenizer.class,
    ReviewFilePlace.Tokenizer.class,
    StarterPagePlace.Tokenizer.class
})
public interface AppPlaceHistoryMapper extends PlaceHistoryMapper {
}
