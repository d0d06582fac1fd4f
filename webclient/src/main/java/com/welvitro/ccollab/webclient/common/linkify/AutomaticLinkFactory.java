/*
 * Creates links from a configured IAutomaticLink: its regex finds the text, and the same regex
 * rewrites the matched text into the link's URL format and tooltip. The static add and remove
 * methods build a fresh factory per call. Because equality rests only on the IAutomaticLink, a
 * factory built in remove matches the one added earlier. A pattern that fails to compile is logged
 * on add and ignored on remove.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Objects;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.welvitro.ccollab.datamodel.client.IAutomaticLink;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AutomaticLinkFactory extends AbstractRegexLinkFactory implements ILinkFactory {

    private static final Logger LOGGER = Logger.getLogger(AutomaticLinkFactory.class.getName());

    private final IAutomaticLink link;

    private AutomaticLinkFactory(IAutomaticLink link) {
        super(link.getRegex(), link.isCaseSensitive());
        this.link = link;
    }

    @Override
    protected SafeUri getHref(MatchResult matcher) {
        // replace applies the pattern to the matched text itself, so group references in the URL
        // format take captured values. With pattern BUG-(\d+) and format /bugs/$1, the match
        // BUG-42 gives /bugs/42.
        return UriUtils.fromTrustedString(regex.replace(matcher.getGroup(0), link.getUrlFormat()));
    }

    @Override
    protected String getTooltip(MatchResult matcher) {
        return regex.replace(matcher.getGroup(0), link.getTooltip());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(link);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AutomaticLinkFactory && link.equals(((AutomaticLinkFactory)obj).link);
    }

    public static void add(IHtmlLinkifier linkifier, IAutomaticLink link, IModelRefreshContext<?> context) {
        AutomaticLinkFactory linkFactory;
        try {
            // The constructor compiles the pattern, so an invalid regex surfaces here as a
            // RuntimeException.
            linkFactory = new AutomaticLinkFactory(link);
        } catch (RuntimeException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, "Error compiling Automatic Link pattern '" + link.getRegex() + "'", e);
            }

            return;
        }

        linkifier.addLinkFactory(linkFactory, context);
    }

    public static void remove(IHtmlLinkifier linkifier, IAutomaticLink link) {
        AutomaticLinkFactory linkFactory;
        try {
            linkFactory = new AutomaticLinkFactory(link);
        } catch (RuntimeException e) {
            // Since the link is invalid, no need to attempt removal
            return;
        }

        linkifier.removeLinkFactory(linkFactory);
    }

    @Override
    public LinkRangeSpec findLink(String text) {
        // If any stop-list pattern matches anywhere in the text, the whole text gets no automatic
        // link.
        if(isLinkInStopList(text)){
            return null;
        }
        return super.findLink(text);
    }

    private boolean isLinkInStopList(String text) {
        for (String stopMatcherPattern : AUTOMATIC_LINK_STOPLIST) {
            // Stop patterns are compiled on every call and with no flags, so they match
            // case-sensitively and ^ and $ refer to the whole text.
            RegExp stopMatcher = RegExp.compile(stopMatcherPattern);
            MatchResult stopListMatcher = stopMatcher.exec(text);
            if (stopListMatcher != null) {
                return true;
            }
        }
        return false;
    }
}
