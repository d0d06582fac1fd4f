/*
 * A text-box suggest widget that lets users pick several values from a drop-down list while typing
 * to filter it. Typing is debounced by a timer. When it fires, the typed text goes, lowercased, to
 * a pluggable SuggestionProvider, and the results are pushed into the list. The list shows a
 * loading or empty message while it waits. Keyboard handlers move through the list, open it or
 * close it. Closing commits the highlighted entry into the list's multi-selection model and shows
 * the selected count as the placeholder. The accepted values are held here and copied into
 * whichever provider is installed, so changing either one re-primes the provider.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.MultiSelectionModel;
import com.welvitro.ccollab.webclient.common.ButtonUpdatable;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.hasvalue.NoopHandlerRegistration;
import com.welvitro.ccollab.webclient.common.timer.ITimer;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import com.welvitro.ccollab.webclient.common.timer.TimerFactoryImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class MultiValueSuggestBox<T> extends AbstractCustomValueSelect<T, TextBox, SelectableLargeCustomValueList<T>> implements IsMultiSelectableSuggestBox<T> {
    public static final String DEFAULT_TITLE = "Type to filter";
    /**
     * Turns a value into the plain text shown in the box. It is also used to match typed text
     * against values and to build the default provider's index.
     */
    private final Renderer<T> textRenderer;
    private final SafeHtmlRenderer<T> suggestionRenderer;
    private final int suggestionHeight;
    /**
     * Not used inside this class; it is only exposed through getSplitter.
     */
    private final Splitter splitter;
    private final Comparator<T> suggestionComparator;
    private final ITimerFactory timerFactory;
    /**
     * The latest accepted values, in the order they were given. The default provider returns this
     * list itself for an empty search.
     */
    private final List<T> values = Lists.newArrayList();
    private SuggestionProvider<T> suggestionProvider;

    /**
     * Source of suggestions. setInitialValues is called whenever the accepted values or the
     * provider change. getSuggestions receives lowercased text, or an empty string, and reports
     * results through the callback, which may run synchronously.
     */
    public interface SuggestionProvider<T> {
        void setInitialValues(Collection<T> values);
        void getSuggestions(String searchText, SuccessCallback<Collection<T>> callback);
    }
    private final class DefaultSuggestionProvider implements SuggestionProvider<T> {
        /**
         * Keyed by lowercased rendered text. A multimap keeps two values that render to the same
         * text under one key instead of dropping one.
         */
        private final Multimap<String, T> valuesByWord = HashMultimap.create();

        @Override public void setInitialValues(Collection<T> values) {
            valuesByWord.clear();

            for (T value : values) {
                String text = textRenderer.render(value);
                text = text.toLowerCase();
                valuesByWord.put(text, value);
            }
        }

        @Override public void getSuggestions(String searchText, SuccessCallback<Collection<T>> callback) {
            // An empty search means "show everything", so the full accepted list is returned
            // without consulting the index.
            if (Strings.isNullOrEmpty(searchText)) {
                callback.onSuccess(values);
                return;
            }

            Set<T> response = Sets.newHashSet();

            for (String key : valuesByWord.keySet()) {
                // A key matches when it contains the trimmed search text anywhere. For example,
                // "ali" matches "alice" and "natalie". Results go into a HashSet, so their order
                // is not preserved.
                if (key.startsWith(searchText.trim()) || key.contains(searchText.trim())) {
                    response.addAll(valuesByWord.get(key));
                }
            }

            callback.onSuccess(response);

        }
    }
    /**
     * Instance field initializers run after super() and before the rest of the constructor body,
     * so this provider and values both exist when the constructor installs the default provider.
     */
    protected final SuggestionProvider<T> DEFAULT_SUGGESTION_PROVIDER = new DefaultSuggestionProvider();
    /**
     * One label serves as the list's empty widget. Its text switches between the loading text and
     * noSuggestionsMessage instead of replacing the widget.
     */
    private final Label emptyListWidget = new Label("Loading...");

    public MultiValueSuggestBox(Renderer<T> textRenderer,
                                SafeHtmlRenderer<T> suggestionRenderer,
                                int suggestionHeight, Splitter splitter, Comparator<T> suggestionComparator) {
        super(new TextBox());
        setStylePrimaryName("ccollab-CustomValueListBox");
        this.textRenderer = textRenderer;
        this.suggestionRenderer = suggestionRenderer;
        this.suggestionHeight = suggestionHeight;
        this.splitter = splitter;
        this.suggestionComparator = suggestionComparator;
        timerFactory = new TimerFactoryImpl();

        // Installs the built-in index-based provider. Callers can replace it later through
        // setSuggestionProvider.
        setDefaultSuggestionProvider();
        
        box.addKeyDownHandler(event -> {
                                 switch (event.getNativeKeyCode()) {
                                     // Up only moves the highlight while the list is open. When
                                     // the list is closed, the key is left to the browser.
                                     case KeyCodes.KEY_UP:
                                         if (isListVisible()) {
                                             list.keyboardNavigate(KeyboardNavigateDirection.UP);
                                             event.preventDefault();
                                             event.stopPropagation();
                                         }
                                         break;
                                     // Down both opens a closed list, unfiltered and with the text
                                     // selected, and moves within an open one. In both cases the
                                     // event is consumed so the caret does not move.
                                     case KeyCodes.KEY_DOWN:
                                         if (isListVisible()) {
                                             list.keyboardNavigate(KeyboardNavigateDirection.DOWN);
                                         } else {
                                             setPlaceholder(DEFAULT_TITLE);
                                             showList();
                                         }
                                         event.preventDefault();
                                         event.stopPropagation();
                                         break;
                                     // Enter passes false to setSelected, whereas Escape and
                                     // hideList pass true, and the list stays open.
                                     case KeyCodes.KEY_ENTER:
                                         if (isListVisible()) {
                                             T suggestedValue = list.getValue();
                                             list.setSelected(suggestedValue, false);
                                         }
                                         break;
                                 }
                             });
        
        box.addKeyUpHandler(event -> {
                               int keyCode = event.getNativeKeyCode();
                               // Enter and the arrow keys are already handled on key-down, so they
                               // must not restart the filter timer.
                               if (keyCode != KeyCodes.KEY_ENTER && !KeyCodeEvent.isArrow(keyCode)) {
                                   // Escape commits the highlighted entry and closes the list
                                   // without scheduling a search.
                                   if (keyCode == KeyCodes.KEY_ESCAPE) {
                                       if (isListVisible()) {
                                           T suggestedValue = list.getValue();
                                           list.setSelected(suggestedValue, true);
                                       }
                                    hideList();
                                       return;
                                   }
    
                                   // Each keystroke cancels the pending search, so only the last
                                   // keystroke within the delay triggers a lookup.
                                   if(suggestTimer != null) {
                                       suggestTimer.cancel();
                                       suggestTimer = null;
                                   }
                                   
                                   suggestTimer = timerFactory.create(new Runnable() {
                                       @Override
                                       public void run() {
                                           String text = box.getValue();
                                           // If the user edited the text away from the chosen
                                           // value, that value is cleared on both the widget and
                                           // the list. The call passes setText=false so the typed
                                           // text is kept in the box.
                                           if(value != null && !textRenderer.render(value).equals(text)) {
                                                setValue(null, true, false);
                                                list.setValue(null, false);
                                           }
                                           // SelectAction.NONE leaves the caret where the user is
                                           // typing. FILTER uses the box text as the search.
                                           showList(SelectAction.NONE, SuggestionsFilter.FILTER);
                                       }
                                   });
                                   suggestTimer.schedule(SUGGEST_DELAY_MILLIS);
                               }
                           });
    }

    @Override
    protected void hideList() {
        // Closing always commits the currently highlighted entry into the selection set before the
        // count is read.
        T suggestedValue = list.getValue();
        list.setSelected(suggestedValue, true);
        int participantsCount = ((MultiSelectionModel) list.selectionModel).getSelectedSet().size();
        if (participantsCount > 0) {
            setPlaceholder("Selected items - " + ((MultiSelectionModel) list.selectionModel).getSelectedSet().size());
        }

        super.hideList();
    }

    @Override
    protected CellPreviewEvent.Handler<T> prepareCellPreviewHandler() {
        // The handler does nothing, so cell previews trigger no behaviour from this widget.
        return event -> {};
    }

    @Override
    public void setActivity(ButtonUpdatable activity) {
        getList().setActivity(activity);
    }

    @Override
    protected void onDetach() {
        // Cancels a pending search so it cannot run after the widget has left the page.
        if(suggestTimer != null) {
            suggestTimer.cancel();
        }
        super.onDetach();
    }
    
    @Override
    protected SelectableLargeCustomValueList<T> createList() {
        return new SelectableLargeCustomValueList<>(suggestionRenderer, suggestionHeight, suggestionComparator, this);
    }

    @Override
    protected void initList() {
        super.initList();
        // The empty-list widget must be set after the parent builds the cell list.
        list.getCellList().setEmptyListWidget(emptyListWidget);
    }

    @Override
    protected void showList() {
        // Opening from outside shows every value and selects the box text, so typing replaces it.
        setPlaceholder(DEFAULT_TITLE);
        showList(SelectAction.SELECT_ALL, SuggestionsFilter.ALL);
    }

    /**
     * A visitor-style enum: each constant dispatches to its own visitor method, so showList
     * handles each case through an anonymous visitor instead of a switch.
     */
    private enum SelectAction {
        SELECT_ALL {
            @Override <T> T accept(ISelectActionVisitor<T> visitor) {
                return visitor.visitSelectAll();
            }
        }, NONE {
            @Override <T> T accept(ISelectActionVisitor<T> visitor) {
                return visitor.visitNone();
            }
        };

        abstract <T> T accept(ISelectActionVisitor<T> visitor);

        private interface ISelectActionVisitor<T> {
            T visitSelectAll();
            T visitNone();

        }
    }

    private enum SuggestionsFilter {
        FILTER {
            @Override <T> T accept(ISuggestionsFilterVisitor<T> visitor) {
                return visitor.visitFilter();
            }
        }, ALL {
            @Override <T> T accept(ISuggestionsFilterVisitor<T> visitor) {
                return visitor.visitAll();
            }
        };

        abstract <T> T accept(ISuggestionsFilterVisitor<T> visitor);

        private interface ISuggestionsFilterVisitor<T> {
            T visitFilter();
            T visitAll();
        }
    }

    /**
     * The requested search text is compared with the last one. If it is unchanged, the list is
     * only reopened and resized. Otherwise the list is emptied and shows the loading message, and
     * the lookup fills it when the callback arrives.
     */
    private void showList(SelectAction selectAction, SuggestionsFilter suggestionsFilter) {
        selectAction.accept(new SelectAction.ISelectActionVisitor<Void>() {
            @Override public Void visitSelectAll() {
                box.setSelectionRange(0, box.getValue().length());
                return null;
            }

            @Override public Void visitNone() {
                return null;
            }
        });
        // Keeps the drop-down exactly as wide as the widget.
        list.asWidget().getElement().getStyle().setPropertyPx("width", getElement().getOffsetWidth());

        String text = suggestionsFilter.accept(new SuggestionsFilter.ISuggestionsFilterVisitor<String>() {
            @Override public String visitFilter() {
                return box.getValue();
            }

            @Override public String visitAll() {
                return "";
            }
        });

        // Objects.equal treats two nulls as equal. lastSearchText starts null and is reset to null
        // by setAcceptableValues, and a search text is never null, so the first request after that
        // always reloads.
        if (Objects.equal(lastSearchText, text)) {
            super.showList();
            setListHeight();
            return;
        }

        // Detaches any earlier lookup's registration before a new one is started.
        if (suggestionHandlerRegistration != null) {
            suggestionHandlerRegistration.removeHandler();
            suggestionHandlerRegistration = null;
        }
        setEmptyListMessage("Loading...");
        list.setAcceptableValues(Collections.emptyList());
        super.showList();
        setListHeight();
        lastSearchText = text;
        // When the results arrive, the message switches from loading to the no-suggestions text,
        // which shows only if the results are empty. The height is then recomputed for the new row
        // count.
        suggestionHandlerRegistration = loadSuggestions(text, suggestions -> {
                                                           suggestionHandlerRegistration = null;
                                                           list.setAcceptableValues(suggestions);
                                                           setEmptyListMessage(noSuggestionsMessage);
                                                           setListHeight();
                                                       });
    }

    /**
     * The list is capped at 40% of the window height. For a 1000px window the cap is 400. Rows
     * totalling 600px give 400px and the list scrolls. Rows totalling 200px give 225px, which
     * includes 25px of slack. After the flush, if a horizontal scrollbar still appears, the height
     * becomes 200 plus the native scrollbar height.
     */
    private void setListHeight() {
        int maxHeight = (int)(Window.getClientHeight() * 0.4);
        int allValuesHeight = list.getAllValuesHeight();
        if (maxHeight < allValuesHeight) {
            list.setHeight(maxHeight + "px");
        } else {
            list.setHeight(allValuesHeight + 25  + "px");
            // The flush makes the list lay out at the new height so that isHscrollVisible reflects
            // it.
            list.flush();
            if (list.isHscrollVisible()) {
                list.setHeight(allValuesHeight + AbstractNativeScrollbar.getNativeScrollbarHeight() + "px");
            }
        }
    }

    @Override public Set<T> getSelectedParticipants() {
        // Relies on the list having been built with a MultiSelectionModel. Any other model would
        // throw ClassCastException here and in hideList.
        return ((MultiSelectionModel)list.selectionModel).getSelectedSet();
    }

    @Override public void clearSelection() {
        list.clearSelection();
    }

    private void setEmptyListMessage(String msg) {
        emptyListWidget.setText(msg);
    }

    @Override
    protected void listValueChanged(ValueChangeEvent<T> event) {
        // Mirrors a value picked in the list into this widget, firing events and rewriting the box
        // text.
        setValue(event.getValue(), true);
    }

    @Override protected void arrowMouseDown() {
        super.arrowMouseDown();
        // Puts focus back on the box after an arrow click so the key handlers keep receiving
        // input.
        box.setFocus(true);
    }

    /**
     * setText=false is used when the value is cleared during typing, so the user's partial text
     * survives. All other paths rewrite the box from textRenderer.
     */
    protected void setValue(T newValue, boolean fireEvents, boolean setText) {
        super.setValue(newValue, fireEvents);
        if(setText) {
            box.setText(textRenderer.render(newValue));
        }
    }

    @Override public void setValue(T newValue, boolean fireEvents) {
        setValue(newValue, fireEvents, true);
    }

    
    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        box.setEnabled(enabled);
        // A disabled box shows no placeholder at all. Enabling restores the default hint, not any
        // selected-count placeholder.
        if (enabled) {
            box.getElement().setAttribute("placeholder",  DEFAULT_TITLE);
        } else {
            box.getElement().removeAttribute("placeholder");
        }
    }

    @Override public void setPlaceholder(String placeholder) {
        box.getElement().setAttribute("placeholder", placeholder);
    }

    @Override public String getText() {
        return this.box.getText();
    }

    @Override
    public void setAcceptableValues(Collection<T> values) {
        // The list is emptied and shows loading until the next showList fetches from the re-primed
        // provider.
        this.values.clear();
        setEmptyListMessage("Loading...");
        list.setAcceptableValues(Collections.<T>emptyList());
        if (isListVisible()) {
            setListHeight();
        }
        // Forces the next showList to query again even if the search text is unchanged, because
        // the underlying values changed.
        lastSearchText = null;
        this.values.addAll(values);
        suggestionProvider.setInitialValues(values);
    }

    public boolean hasValue(T value) {
        // Checks the latest accepted values, not the current suggestions or the selection.
        return values.contains(value);
    }

    @Override public void setIsValueDisabledFunction(Function<T, Boolean> disabledFunction) {
        list.setIsValueDisabledFunction(disabledFunction);
    }

    private HandlerRegistration suggestionHandlerRegistration;
    /**
     * Shown by the empty-list widget after a lookup completes with no results.
     */
    private String noSuggestionsMessage = "(No suggestions)";

    @Override public void setNoSuggestionsMessage(String message) {
        noSuggestionsMessage = message;
    }

    /**
     * The search text of the last lookup started by showList. Null means there is nothing cached
     * to reuse.
     */
    private String lastSearchText;

    public void setSuggestionProvider(SuggestionProvider<T> suggestionProvider) {
        if(suggestionProvider == null) {
            throw new IllegalArgumentException("suggestionProvider must not be null");
        }
        this.suggestionProvider = suggestionProvider;
        // A newly installed provider is immediately primed with the current values, so the swap
        // needs no separate call to setAcceptableValues.
        this.suggestionProvider.setInitialValues(values);
    }

    public void setDefaultSuggestionProvider() {
        setSuggestionProvider(DEFAULT_SUGGESTION_PROVIDER);
    }

    public SuggestionProvider<T> getSuggestionProvider() {
        return suggestionProvider;
    }

    public Splitter getSplitter() {
        return splitter;
    }

    protected HandlerRegistration loadSuggestions(String searchText, SuccessCallback<Collection<T>> callback) {
        // After the caller's callback has filled the list, the first suggestion whose rendered
        // text equals the box text exactly (case-sensitive) becomes the value of both the list and
        // the widget. That firing path rewrites the box with the same text.
        SuccessCallback<Collection<T>> cbk = (suggestions) -> {
            callback.onSuccess(suggestions);
        
            for (T suggestedValue : suggestions) {
                if (textRenderer.render(suggestedValue).equals(box.getText())) {
                    list.setValue(suggestedValue, false);
                    setValue(suggestedValue, true);
                    break;
                }
            }
        };
        // Null and empty text both become "" so providers never receive null. Other text is
        // lowercased to match the default provider's lowercased keys.
        if(!Strings.isNullOrEmpty(searchText)) {
            String normalizedSearchText = searchText.toLowerCase();
            suggestionProvider.getSuggestions(normalizedSearchText, cbk);
        } else {
            suggestionProvider.getSuggestions("", cbk);
        }
        
        // Nothing here can be cancelled, so a shared no-op registration is returned. Removing it
        // in showList has no effect.
        return NoopHandlerRegistration.INSTANCE;
    }

    /**
     * Debounce delay between the last key release and the suggestion lookup.
     */
    private static final int SUGGEST_DELAY_MILLIS = 500;
    /**
     * The pending debounce timer. It is replaced on every keystroke and cancelled on detach.
     */
    private ITimer suggestTimer;
}
