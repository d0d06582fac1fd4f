/*
 * Turns plain user text shown in HTML widgets into linked HTML, spreading the work over many small
 * scheduled steps. Link factories and widget texts are kept in two registries, and each (text,
 * factory) pair becomes a LinkifyCommand in a FIFO queue. At most one command is handed off at a
 * time, guarded by commandScheduled. Each run of a command links one range and repeats until its
 * text has no more ranges. It then clears the flag and schedules the next one. Removing a factory
 * is done at once: every registered text is unlinked and re-rendered.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HasHTML;
import com.welvitro.ccollab.gwt.safehtml.containercleaner.ContainerCleaner;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.metrics.IMetrics;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.collections.ClosureReturn;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Logger;

public class HtmlLinkifier extends AbstractHtmlLinkifier implements IHtmlLinkifier {
    private static final Logger LOGGER = Logger.getLogger(HtmlLinkifier.class.getName());

    /**
     * Used only for commands whose factory was registered without a refresh context.
     */
    private final Scheduler scheduler;
    private final IMetrics metrics;
    /**
     * A LinkedHashMap keeps registration order, so when commands fan out over all factories they
     * are queued in that order.
     */
    private final Map<ILinkFactory, FactoryRec> factories;
    /**
     * Keyed by widget, so setting new text on the same widget replaces its record; commands still
     * queued for the old record stop themselves through the identity check in doExecute.
     */
    private final Map<HasHTML, TextRec> texts = Maps.newHashMap();
    private final Queue<LinkifyCommand> pendingCommands = Lists.newLinkedList();

    // when set, texts whose context became inactive are dropped
    private final boolean autoCleanup;

    /**
     * True from the moment a command is handed to a scheduler or context until it finishes or is
     * cancelled; this keeps a second command from being started alongside it.
     */
    private boolean commandScheduled = false;

    public HtmlLinkifier(Scheduler scheduler, boolean autoCleanup, IMetrics metrics) {
        this.scheduler = scheduler;
        this.autoCleanup = autoCleanup;
        this.metrics = metrics;
        factories = Maps.newLinkedHashMap();
    }

    @Override
    void resetForTests() {
        factories.clear();
        texts.clear();
        pendingCommands.clear();
        commandScheduled = false;
    }

    @Override
    Collection<ILinkFactory> getLinkFactories() {
        return factories.keySet();
    }

    @Override
    Collection<HasHTML> getUserTexts() {
        return texts.keySet();
    }

    @Override
    public void addLinkFactory(ILinkFactory linkFactory, IModelRefreshContext<?> context) {
        // Registering the same factory again replaces its record, so later commands use the new
        // context.
        FactoryRec record = new FactoryRec(linkFactory, context);
        factories.put(record.factory, record);
        // A null text record queues this factory against every registered text.
        scheduleLinkify(record, null);
    }

    @Override
    public void removeLinkFactory(ILinkFactory linkFactory) {
        // unlinkify
        FactoryRec factoryRec = factories.remove(linkFactory);
        if (factoryRec == null) {
            return;
        }

        // An explicit iterator is used so texts whose context is inactive can be dropped while
        // looping.
        for (Iterator<TextRec> itr = texts.values().iterator(); itr.hasNext(); ) {
            final TextRec textRec = itr.next();

            if (!textRec.context.isActive()) {
                if (autoCleanup) {
                    itr.remove();
                }
                continue;
            }

            // The callback cannot assign a local variable, so it records a change in this holder.
            final ClosureReturn<Boolean> linksChanged = ClosureReturn.create(false);
            final LinkifiedText.ILinkifiedTextCallback callback = new LinkifiedText.ILinkifiedTextCallback() {
                @Override
                public void linksChanged() {
                    linksChanged.set(true);
                }
            };

            // unLinkify returns the next range to look at, and the empty body just advances it. A
            // text that was never linked has no range map, so the first call returns null.
            for (LinkifiedText.Range range = textRec.text.getFirstRange(); range != null;
                    range = textRec.text.unLinkify(linkFactory, range, callback)) {
            }

            // The widget is rendered once per text, after every link from this factory is gone.
            if (linksChanged.get()) {
                // Links were removed from the text, re-render it as safe html into the widget.
                textRec.widget.setHTML(toSafeHtml(textRec.text).asString());
            }
        }
    }

    @Override
    public void setUserText(HasHTML userText, IAsyncContext context, String text, ContainerCleaner containerCleaner) {
        TextRec record = new TextRec(userText, new LinkifiedText(text), context);
        texts.put(record.widget, record);

        // The escaped plain text, with null shown as empty, appears at once; links are added later
        // by the queued commands.
        userText.setHTML(new SafeHtmlBuilder().appendEscapedLines(Strings.nullToEmpty(text)).toSafeHtml().asString());
        scheduleLinkify(null, record);
    }

    @Override
    public void unregisterUserText(HasHTML userText) {
        // Only the record is dropped; commands already queued for it end on their next run because
        // the lookup no longer finds it.
        texts.remove(userText);
    }

    @Override
    public void debugAuditAndCleanup() {
        super.debugAuditAndCleanup(texts, LOGGER);
    }

    /**
     * A null argument means all registered items. Pairs are queued text-first: 2 texts and 3
     * factories give 6 commands, with the first text's three queued first.
     */
    private void scheduleLinkify(FactoryRec singleFactoryRec, TextRec singleTextRec) {
        final Collection<FactoryRec> scheduleFactoryRecs;
        if (singleFactoryRec != null) {
            scheduleFactoryRecs = Collections.singleton(singleFactoryRec);
        } else {
            scheduleFactoryRecs = factories.values();
        }

        final Collection<TextRec> scheduleTextRecs;
        if (singleTextRec != null) {
            scheduleTextRecs = Collections.singleton(singleTextRec);
        } else {
            scheduleTextRecs = texts.values();
        }

        for (TextRec textRec : scheduleTextRecs) {
            for (FactoryRec factoryRec : scheduleFactoryRecs) {
                LinkifyCommand cmd = new LinkifyCommand(textRec, factoryRec);
                pendingCommands.add(cmd);
            }
        }

        // A metrics span starts only when no command is in flight, and scheduleNextLinkifyCommand
        // ends it once the queue is empty.
        if (!commandScheduled) {
            // it's the first command running -> trace it
            metrics.trace("ui", "linkify", "start");
        }
        scheduleNextLinkifyCommand();
    }

    private void scheduleNextLinkifyCommand() {
        if (commandScheduled) {
            return;
        }

        LinkifyCommand command = pendingCommands.poll();
        if (command == null) {
            metrics.traceEnd("ui", "linkify");
            return;
        }

        final IModelRefreshContext<?> context = command.factoryRec.context;
        // With a refresh context, the context runs the command and may cancel it, and cancelled()
        // continues the chain. Otherwise the GWT incremental scheduler calls execute until it
        // returns false.
        if (context != null) {
            context.scheduleIncrementalUpdate(command);
        } else {
            scheduler.scheduleIncremental(command);
        }

        commandScheduled = true;
    }

    private static class FactoryRec {
        private final ILinkFactory factory;
        private final IModelRefreshContext<?> context;

        public FactoryRec(ILinkFactory factory, IModelRefreshContext<?> context) {
            this.factory = factory;
            this.context = context;
        }
    }

    /**
     * Links one text with one factory, one range per execution, keeping its place in range between
     * executions.
     */
    private final class LinkifyCommand implements Scheduler.RepeatingCommand, IModelRefreshContext.ICancellableCommand {
        private final TextRec textRec;
        private final FactoryRec factoryRec;
        /**
         * Re-renders the widget each time a link is added, so links appear progressively.
         */
        private final LinkifiedText.ILinkifiedTextCallback callback = new LinkifiedText.ILinkifiedTextCallback() {
            @Override
            public void linksChanged() {
                textRec.widget.setHTML(toSafeHtml(textRec.text).asString());
            }
        };
        private LinkifiedText.Range range;

        private LinkifyCommand(TextRec textRec, FactoryRec factoryRec) {
            this.textRec = textRec;
            this.factoryRec = factoryRec;
        }

        @Override
        public boolean execute() {
            // Returning true keeps this command scheduled. Only when it finishes is the flag
            // cleared and the next queued command started.
            boolean repeat = doExecute();
            if (!repeat) {
                commandScheduled = false;
                scheduleNextLinkifyCommand();
            }
            return repeat;
        }

        private boolean doExecute() {
            // Compares identity, not equality, so a replaced or unregistered text makes the
            // command stop.
            if (texts.get(textRec.widget) != textRec) {
                // if the widget is unregistered or its text was replaced, ignore the command
                return false;
            }
            if (!textRec.context.isActive()) {
                // the context was inactivated -> remove the command
                if (autoCleanup) {
                    texts.remove(textRec.widget);
                }
                return false;
            }

            if (!factories.containsKey(factoryRec.factory)) {
                // if the factory is unregistered, ignore the command
                return false;
            }

            // range is null before the first execution, so linking starts at the text's first
            // range.
            if (range == null) {
                range = textRec.text.getFirstRange();
            }
            range = textRec.text.linkify(factoryRec.factory, range, callback);

            // A null next range means this factory has no more to examine in this text.
            return range != null;
        }

        @Override
        public void cancelled() {
            // A cancelled pair is abandoned, not retried, and the queue moves on.
            commandScheduled = false;
            scheduleNextLinkifyCommand();
        }
    }
}
