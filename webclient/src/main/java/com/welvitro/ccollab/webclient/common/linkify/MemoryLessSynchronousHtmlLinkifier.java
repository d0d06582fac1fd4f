/*
 * Links text synchronously and keeps no record of texts, storing only the list of link factories.
 * setUserText runs every factory, in registration order, over the whole text and writes the widget
 * once. Contexts are ignored and nothing is re-linked when factories change, so unregistering and
 * auditing have nothing to do.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.ContainerCleaner;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.collections.ClosureReturn;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MemoryLessSynchronousHtmlLinkifier extends AbstractHtmlLinkifier implements IHtmlLinkifier {
    /**
     * A list, so the same factory can be added twice; removal drops only its first occurrence.
     */
    private final List<ILinkFactory> factories = Lists.newArrayList();

    @Override
    void resetForTests() {
        factories.clear();
    }

    @Override
    Collection<ILinkFactory> getLinkFactories() {
        return factories;
    }

    @Override
    Collection<HasHTML> getUserTexts() {
        return Collections.emptySet();
    }

    @Override
    public void addLinkFactory(ILinkFactory linkFactory, IModelRefreshContext<?> context) {
        factories.add(linkFactory);
    }

    @Override
    public void removeLinkFactory(ILinkFactory linkFactory) {
        factories.remove(linkFactory);
    }

    @Override
    public void setUserText(HasHTML userText, IAsyncContext context, String text, ContainerCleaner containerCleaner) {
        final ClosureReturn<Boolean> foundLink = ClosureReturn.create(false);
        // Records only whether any link was added.
        final LinkifiedText.ILinkifiedTextCallback callback = new LinkifiedText.ILinkifiedTextCallback() {
            @Override
            public void linksChanged() {
                foundLink.set(true);
            }
        };

        final LinkifiedText linkified = new LinkifiedText(text);
        for (ILinkFactory factory : factories) {
            // Each factory starts from the first range. Ranges already linked by an earlier
            // factory are skipped, so later factories only search the plain gaps between links.
            for (LinkifiedText.Range range = linkified.getFirstRange(); range != null; range = linkified.linkify(factory, range, callback)) {
            }
        }

        // When no link was found, the text is shown escaped line by line, as if it had never been
        // linked.
        if (foundLink.get()) {
            // Links were found; render the linkified text as safe html into the widget.
            userText.setHTML(toSafeHtml(linkified).asString());
        } else {
            // The case where it isn't linked. Just convert pure text into safe-html to prevent
            // html injection.
            userText.setHTML(new SafeHtmlBuilder().appendEscapedLines(Strings.nullToEmpty(text)).toSafeHtml().asString());
        }
    }

    @Override
    public void unregisterUserText(HasHTML userText) {
    }

    @Override
    public void debugAuditAndCleanup() {
    }
}
