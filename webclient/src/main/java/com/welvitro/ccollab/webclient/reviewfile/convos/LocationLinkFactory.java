/*
 * Gives the base link factory the locator's own text as its pattern and answers every match with
 * that one locator.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.web.bindery.event.shared.EventBus;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

/**
 * Links each mention of one location of the file (its text, e.g. "Page 2, pin 1" or a label) to
 * that location.
 */
public class LocationLinkFactory extends AbstractLocationLinkFactory {

    /**
     * Kept because the matched text is never parsed back into a locator.
     */
    private final ILocator locator;

    public LocationLinkFactory(ILocator locator, EventBus eventBus, IVersion version) {
        // The text is escaped so that characters such as "(" or "." match literally instead of
        // acting as regular-expression syntax.
        super(WebClientUtils.escapeRegexLiteral(locator.toString()), eventBus, version);
        this.locator = locator;
    }

    @Override
    protected ILocator getLocator(MatchResult matcher) {
        return locator;
    }
}
