/*
 * Turns user text into linked HTML by running the registered link factories over it at once, and
 * shares each result among all widgets showing the same text. Each distinct preformatted text maps
 * to one LinkifiedText and to its current HTML, each widget maps to one TextRec, and the multimap
 * ties each LinkifiedText to the TextRecs that use it. setUserText registers a widget and
 * linkifies only its own text; addLinkFactory runs only the new factory over every known text;
 * removeLinkFactory strips that factory's links and then relinks with the factories that remain.
 * When a text loses its last TextRec, its entries in both text maps are dropped.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.ContainerCleaner;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.TextContainerCleaner;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.collections.ClosureReturn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynchronousHtmlLinkifier extends AbstractHtmlLinkifier implements IHtmlLinkifier
{
    private final static Logger LOGGER = Logger.getLogger(SynchronousHtmlLinkifier.class.getName());

    /**
     * Registration order is kept, and linkify applies the factories to each text in this order.
     */
    private final List<ILinkFactory> factories = new ArrayList<ILinkFactory>();
    /**
     * Holds the current HTML for each preformatted text. Once a link has been found the value is
     * kept in the linkify input format, so formatLinkifiedText is applied before it is shown. Its
     * key set is the set of texts walked when a factory is added.
     */
    private final Map<String, SafeHtml> linkifiedTexts = new HashMap<String, SafeHtml>();
    /**
     * Holds one shared LinkifiedText per preformatted text, which carries the ranges and links
     * found so far.
     */
    private final Map<String, LinkifiedText> linkifyRecords = new HashMap<String, LinkifiedText>();
    /**
     * Reverse index from each LinkifiedText to the records of every widget showing it; when a key
     * has no records left, the text can be forgotten.
     */
    private final Multimap<LinkifiedText, TextRec> textWidgets = HashMultimap.create();
    /**
     * Forward index from a widget to its record; each removal path below updates both this map and
     * textWidgets.
     */
    private final Map<HasHTML, TextRec> widgetRecords = new HashMap<HasHTML, TextRec>();
    /**
     * When true, linkify and removeLinkFactory drop records whose async context is no longer
     * active as they reach them.
     */
    private final boolean autoCleanup;

    public SynchronousHtmlLinkifier(boolean autoCleanup)
    {
        this.autoCleanup = autoCleanup;
    }

    @Override
    void resetForTests()
    {
        factories.clear();
        linkifiedTexts.clear();
        linkifyRecords.clear();
        textWidgets.clear();
        widgetRecords.clear();
    }

    @Override
    Collection<ILinkFactory> getLinkFactories()
    {
        return factories;
    }

    @Override
    Collection<HasHTML> getUserTexts()
    {
        return widgetRecords.keySet();
    }

    @Override
    public void addLinkFactory(ILinkFactory linkFactory, IModelRefreshContext<?> context)
    {
        factories.add(linkFactory);
        // Passing a null text runs only this new factory over every known text, leaving the links
        // from earlier factories in place.
        linkify(linkFactory, null);
    }

    @Override
    public void removeLinkFactory(ILinkFactory linkFactory)
    {
        // An unregistered factory has no links to undo.
        if (!factories.remove(linkFactory)) return;

        // Walks the entries with an explicit iterator so that a text whose widgets were all
        // cleaned up can be removed in place.
        final Iterator<Map.Entry<String, SafeHtml>> textItr = linkifiedTexts.entrySet().iterator();
        while (textItr.hasNext())
        {
            final String text = textItr.next().getKey();
            final LinkifiedText linkifiedText = linkifyRecords.get(text);
            SafeHtml html = null;

            // The shared LinkifiedText is unlinked once, at its first live record, and the later
            // records reuse the resulting html.
            boolean unlinkified = false;
            for (final Iterator<TextRec> textRecItr = textWidgets.get(linkifiedText).iterator(); textRecItr.hasNext();)
            {
                final TextRec textRec = textRecItr.next();
                // Inactive records are dropped only when autoCleanup is set; otherwise they still
                // receive the updated html.
                if (!textRec.context.isActive() && autoCleanup)
                {
                    textRecItr.remove();
                    widgetRecords.remove(textRec.widget);
                    continue;
                }

                if (!unlinkified)
                {
                    final ClosureReturn<Boolean> linksChanged = ClosureReturn.create(false);
                    LinkifiedText.ILinkifiedTextCallback callback = new LinkifiedText.ILinkifiedTextCallback()
                    {
                        @Override
                        public void linksChanged()
                        {
                            linksChanged.set(true);
                        }
                    };
                    // unLinkify yields the next range to visit, or null at the end, so this
                    // empty-bodied loop walks the whole text removing this factory's links.
                    for (LinkifiedText.Range range = textRec.text.getFirstRange(); range != null;
                         range = textRec.text.unLinkify(linkFactory, range, callback)) ;
                    if (linksChanged.get())
                    {
                        // Stored before relinking, so that if no remaining factory finds a link,
                        // the map holds the unlinked version and not html that still has the
                        // removed factory's links.
                        linkifiedTexts.put(text, SafeHtmlUtils.fromTrustedString(LinkifierUtils.formatTextToLinkify(toSafeHtml(linkifiedText).asString())));

                        // Run the linkifier in case there are any ranges that should match other link factories
                        linkify(null, text);

                        // Reads back whichever version linkify left; it is in linkify input
                        // format, which is why formatLinkifiedText is applied below.
                        html = linkifiedTexts.get(text);
                    }

                    unlinkified = true;
                }
                // html stays null when no links changed, and then the widgets are left as they
                // are.
                if (html != null) textRec.widget.setHTML(LinkifierUtils.formatLinkifiedText(html.asString()));
            }

            // Every record of this text was inactive and was dropped, so the text is forgotten in
            // both maps.
            if (!textWidgets.containsKey(linkifiedText))
            {
                textItr.remove();
                linkifyRecords.remove(text);
            }
        }
    }

    @Override
    public void setUserText(HasHTML userText, IAsyncContext context, String text, ContainerCleaner containerCleaner)
    {
        assert userText != null;
        assert context != null;

        // For a TextContainerCleaner the cleaned text is preformatted, so the lookup key comes
        // from the cleaned form; other cleaners are keyed on the raw text.
        if (containerCleaner instanceof TextContainerCleaner)
            text = LinkifierUtils.preformatTextToLinkify(containerCleaner.getCleanedText().asString());
        else
            text = LinkifierUtils.preformatTextToLinkify(text);

        TextRec record = widgetRecords.get(userText);
        if (record != null)
        {
            // A widget that moves to another context is registered again, so that its record
            // carries the new context.
            if (!record.context.equals(context))
            {
                unregisterUserText(userText);
                record = null;
            }
            else
            {
                // With the same context and the same preformatted text, the widget already shows
                // the right html.
                if (record.text.getText().equals(text)) return;
                else
                {
                    unregisterUserText(userText);
                    record = null;
                }
            }
        }

        // Find the first existing LinkifiedText, if any
        LinkifiedText linkifiedText = linkifyRecords.get(text);
        // Another widget already shows this text, so its LinkifiedText and current html are shared
        // instead of linkifying again.
        if (linkifiedText != null)
        {
            // Found one, so add a new record and just use the existing linked html and skip linkifying
            record = new TextRec(userText, linkifiedText, context);
            textWidgets.put(linkifiedText, record);
            widgetRecords.put(userText, record);
            // The stored html is in linkify input format, so it is converted for display.
            userText.setHTML(LinkifierUtils.formatLinkifiedText(linkifiedTexts.get(text).asString()));
        }
        else
        {
            linkifiedText = new LinkifiedText(text);
            record = new TextRec(userText, linkifiedText, context);
            linkifyRecords.put(text, linkifiedText);
            textWidgets.put(linkifiedText, record);
            widgetRecords.put(userText, record);

            // Get html-escaped text
            SafeHtml html = containerCleaner.getCleanedText();
            // The widget first shows the cleaned, unlinked html; the linkify call below replaces
            // it only if a factory finds a link.
            linkifiedTexts.put(text, html);
            userText.setHTML(html.asString());

            // Runs every factory, but only over this one text.
            linkify(null, text);
        }
    }

    @Override
    public void unregisterUserText(HasHTML userText)
    {
        // An unknown widget is a no-op, so repeated calls do nothing.
        TextRec record = widgetRecords.remove(userText);
        if (record == null) return;

        LinkifiedText linkifiedText = record.text;
        textWidgets.remove(linkifiedText, record);
        // Other widgets still show this text, so its shared entries stay.
        if (textWidgets.containsKey(linkifiedText)) return;

        String text = linkifiedText.getText();
        linkifyRecords.remove(text);
        linkifiedTexts.remove(text);
    }

    private Collection<ILinkFactory> getLinkifyFactories(ILinkFactory factory)
    {
        // A null factory means all registered factories.
        if (factory != null) return Collections.singleton(factory);
        return factories;
    }

    private Collection<String> getLinkifyTexts(String text)
    {
        // A null text means all texts; the live key set is returned so that linkify can remove
        // entries through its iterator.
        if (text != null) return Collections.singleton(text);
        return linkifiedTexts.keySet();
    }

    /**
     * Runs the chosen factory, or all of them, over the chosen text, or all texts, and pushes any
     * new html to the live widgets that share each text.
     */
    private void linkify(final ILinkFactory singleFactory, final String singleText)
    {
        final Collection<ILinkFactory> linkifyFactories = getLinkifyFactories(singleFactory);
        final Collection<String> linkifyTexts = getLinkifyTexts(singleText);

        final Iterator<String> textItr = linkifyTexts.iterator();
        while (textItr.hasNext())
        {
            final String text = textItr.next();
            LinkifiedText linkifiedText = linkifyRecords.get(text);
            SafeHtml html = null;

            // Each text's LinkifiedText is processed once, at its first live record.
            boolean linkified = false;
            for (final Iterator<TextRec> textRecItr = textWidgets.get(linkifiedText).iterator(); textRecItr.hasNext();)
            {
                final TextRec textRec = textRecItr.next();
                if (!textRec.context.isActive() && autoCleanup)
                {
                    textRecItr.remove();
                    widgetRecords.remove(textRec.widget);
                    continue;
                }

                if (!linkified)
                {
                    final ClosureReturn<Boolean> foundLink = ClosureReturn.create(false);
                    LinkifiedText.ILinkifiedTextCallback callback = new LinkifiedText.ILinkifiedTextCallback()
                    {
                        @Override
                        public void linksChanged()
                        {
                            foundLink.set(true);
                        }
                    };
                    for (final ILinkFactory factory : linkifyFactories)
                    {
                        // linkify yields the next range to scan or null, so each factory walks the
                        // whole text, and the callback records whether any link changed.
                        for (LinkifiedText.Range range = linkifiedText.getFirstRange(); range != null;
                        range = linkifiedText.linkify(factory, range, callback)) ;
                    }
                    // If no factory changed a link, html stays null and the widgets keep what they
                    // show.
                    if (foundLink.get())
                    {
                        html = toSafeHtml(linkifiedText);

                        // Store the linkified html in the format used for linkifying
                        linkifiedTexts.put(text, SafeHtmlUtils.fromTrustedString(LinkifierUtils.formatTextToLinkify(html.asString())));
                    }
                    linkified = true;
                }
                // Widgets get the display format, while the map keeps the linkify input format.
                if (html != null) textRec.widget.setHTML(LinkifierUtils.formatLinkifiedText(html.asString()));
            }

            // No live record is left for this text.
            if (!textWidgets.containsKey(linkifiedText))
            {
                // A singleton iterator cannot remove elements, so a single text is removed from
                // the map directly; a walk over all texts removes through the key-set iterator.
                if (singleText != null) linkifiedTexts.remove(text);
                else textItr.remove();

                linkifyRecords.remove(text);
            }
        }
    }

    @Override
    public void debugAuditAndCleanup()
    {
        // Drops every inactive record whether or not autoCleanup is set, then forgets any text
        // left with no records.
        final Iterator<TextRec> textRecItr = widgetRecords.values().iterator();
        while (textRecItr.hasNext())
        {
            final TextRec textRec = textRecItr.next();
            if (textRec.context.isActive()) continue;
            final LinkifiedText linkifiedText = textRec.text;
            textRecItr.remove();
            textWidgets.remove(linkifiedText, textRec);
            if (LOGGER.isLoggable(Level.FINEST))
            {
                LOGGER.finest("Cleaned up linkified text '" + linkifiedText.getText() + "' " +
                        "because it's context is no longer active");
            }
            // The text is still shown by live widgets, so its html and LinkifiedText are kept.
            if (textWidgets.containsKey(linkifiedText)) continue;

            String text = linkifiedText.getText();
            linkifiedTexts.remove(text);
            linkifyRecords.remove(text);
        }
    }
}
