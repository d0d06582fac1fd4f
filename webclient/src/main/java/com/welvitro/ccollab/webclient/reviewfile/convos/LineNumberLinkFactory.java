/*
 * Gives the base link factory a line-number pattern and turns each match into a line locator.
 */
package com.welvitro.ccollab.webclient.reviewfile.convos;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.web.bindery.event.shared.EventBus;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.LineLocator;

/**
 * Links each mention of a line number ("line 42", in any case) to that line of the file.
 */
public class LineNumberLinkFactory extends AbstractLocationLinkFactory {

    private static final String LINE_REGEX = "\\bline\\s+(\\d+)\\b";
    private static final int LINE_NUMBER_GROUP = 1;

    public LineNumberLinkFactory(EventBus eventBus, IVersion version) {
        super(LINE_REGEX, eventBus, version);
    }

    @Override
    protected ILocator getLocator(MatchResult matcher) {
        return new LineLocator(Integer.parseInt(matcher.getGroup(LINE_NUMBER_GROUP)));
    }
}
