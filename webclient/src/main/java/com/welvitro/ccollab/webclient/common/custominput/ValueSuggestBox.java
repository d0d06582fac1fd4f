/*
 * A GWT text box that opens a filterable popup list of values. A key-down handler uses Enter, Up
 * and Down to commit or move through suggestions. A key-up handler restarts a 500 ms timer that
 * filters by the typed text, and blur writes the current value back into the box. Values given to
 * setAcceptableValues are kept locally and handed to a pluggable suggestion provider, whose
 * callback fills the list, and the list's height is then fitted to the window. lastSearchText
 * remembers the last query, so reopening with unchanged text skips the reload.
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
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractNativeScrollbar;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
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

/**
 * Custom implementation of a text box with suggestions.
 *
 * @param <T> the type of the selectable values
 */
public class ValueSuggestBox<T> extends AbstractCustomValueSelect<T, TextBox, LargeCustomValueList<T>> implements IsValueSuggestBox<T> {
	private final Renderer<T> textRenderer;
	private final SafeHtmlRenderer<T> suggestionRenderer;
	private final int suggestionHeight;
	private final Splitter splitter;
	private final Comparator<T> suggestionComparator;
	private final ITimerFactory timerFactory;
	/**
	 * Never null once constructed, because the constructor installs the default provider and
	 * setSuggestionProvider rejects null.
	 */
	private SuggestionProvider<T> suggestionProvider;
	/**
	 * Full set of acceptable values, returned unfiltered for an empty search and checked by
	 * hasValue.
	 */
	private final List<T> values = Lists.newArrayList();

	private final class DefaultSuggestionProvider implements SuggestionProvider<T> {

		/**
		 * Keyed by lower-cased rendered text, so values that render alike share one key and a
		 * repeated value under the same key is stored once.
		 */
		private final Multimap<String, T> valuesByWord = HashMultimap.create();
		

		@Override
		public void setInitialValues(Collection<T> values) {
			valuesByWord.clear();

			for (T value : values) {
				String text = textRenderer.render(value);
				// Lower-casing here pairs with loadSuggestions lower-casing the search text, which
				// makes matching case-insensitive.
				text = text.toLowerCase();

				valuesByWord.put(text, value);
			}
		}

		@Override
		public void getSuggestions(String searchText, SuccessCallback<Collection<T>> callback) {
			// An empty search hands the enclosing values list itself to the callback, in its own
			// order.
			if (Strings.isNullOrEmpty(searchText)) {
				callback.onSuccess(values);
				return;
			}
			
			Set<T> response = Sets.newHashSet();
			for (String key : valuesByWord.keySet()) {
				// The startsWith test is covered by contains, so this is a substring match on the
				// trimmed text; e.g. "ar" matches both "array" and "bar", and the HashSet gives no
				// fixed order.
				if (key.startsWith(searchText.trim()) || (key.contains(searchText.trim()))) {
					response.addAll(valuesByWord.get(key));
				}
			}
			callback.onSuccess(response);			
		}

	}
	
	/**
	 * An instance field initializer runs before the constructor body, so this is already set when
	 * the constructor calls setDefaultSuggestionProvider.
	 */
	public final SuggestionProvider<T> DEFAULT_SUGGESTION_PROVIDER = new DefaultSuggestionProvider();
	
	/**
	 * Shown by the cell list while it is empty; its text switches between "Loading..." and
	 * noSuggestionsMessage.
	 */
	private final Label emptyListWidget = new Label("Loading...");
	/**
	 * Registration of a pending load, removed when a newer search starts.
	 */
	private HandlerRegistration suggestionHandlerRegistration;
	private String noSuggestionsMessage = "(No suggestions)";
	/**
	 * "" means the full list was loaded, other text a filtered one, and null forces the next
	 * showList to reload.
	 */
	private String lastSearchText;
	private ITimer suggestTimer;

	private static final int SUGGEST_DELAY_MILLIS = 500;
	
	public ValueSuggestBox(Renderer<T> textRenderer, SafeHtmlRenderer<T> suggestionRenderer,
	                       int suggestionHeight, Splitter splitter, Comparator<T> suggestionComparator) {
		super(new TextBox());
		setStylePrimaryName("ccollab-CustomValueListBox");
		this.textRenderer = textRenderer;
		this.suggestionRenderer = suggestionRenderer;
		this.suggestionHeight = suggestionHeight;
		this.splitter = splitter;
		this.suggestionComparator = suggestionComparator;
		timerFactory = new TimerFactoryImpl();
		// Runs after the field assignments because installing a provider immediately passes it the
		// (still empty) values list.
		setDefaultSuggestionProvider();
		box.addKeyDownHandler(new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				// Down opens the full list when it is closed. Both arrows stop default handling so
				// the caret does not move while the user navigates.
				switch (event.getNativeKeyCode()) {
					case KeyCodes.KEY_ENTER:
						if (isListVisible()) {
							T suggestedValue = getList().getValue();
							setValue(suggestedValue, true, true);
							hideList();
						}
						break;
					case KeyCodes.KEY_UP:
						if (isListVisible()) {
							getList().keyboardNavigate(KeyboardNavigateDirection.UP);
							event.preventDefault();
							event.stopPropagation();
						}
						break;
					case KeyCodes.KEY_DOWN:
						if (!isListVisible()) {
							showList();
						} else {
							getList().keyboardNavigate(KeyboardNavigateDirection.DOWN);
						}
						event.preventDefault();
						event.stopPropagation();
						break;
					default:
						break;
				}
			}
		});

		box.addKeyUpHandler(new KeyUpHandler() {
			@Override
			public void onKeyUp(KeyUpEvent event) {
				int keyCode = event.getNativeKeyCode();

				// Enter and arrows are handled on key down; skipping them here keeps navigation
				// from restarting the filter timer.
				if (keyCode == KeyCodes.KEY_ENTER || KeyCodeEvent.isArrow(keyCode)) {
					// ignore (consumed during key down)
				} else if (keyCode == KeyCodes.KEY_ESCAPE) {
					hideList();
				} else {
					// Cancelling the pending timer debounces typing: typing "abc" within 500 ms
					// gives one search for "abc".
					if (suggestTimer != null) {
						suggestTimer.cancel();
						suggestTimer = null;
					}

					suggestTimer = timerFactory.create(new Runnable() {

						@Override
						public void run() {
							final String text = box.getValue();
							// When the text no longer renders the selected value, the value is
							// cleared without rewriting the text, so the typed characters stay,
							// and the list selection is cleared silently.
							if (value != null &&
									!textRenderer.render(value).equals(text)) {
								setValue(null, true, false);
								list.setValue(null, false);
							}
							// NONE leaves the caret where it is, and FILTER searches by the typed
							// text.
							showList(SelectAction.NONE, SuggestionsFilter.FILTER);

						}
					});
					suggestTimer.schedule(SUGGEST_DELAY_MILLIS);
				}
			}
		});

		box.addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				// Re-renders the current value into the box and fires events, replacing any typed
				// text that did not resolve to a value.
				setValue(getValue(), true, true);
			}
		});
	}

	@Override
	protected void onDetach() {
		// Stops a pending lookup from running after the widget leaves the page.
		if (suggestTimer != null) {
			suggestTimer.cancel();
		}
		super.onDetach();
	}

	@Override
	protected LargeCustomValueList<T> createList() {
		return new LargeCustomValueList<T>(suggestionRenderer, suggestionHeight, suggestionComparator);
	}

	@Override
	protected void initList() {
		super.initList();
		// Lets an empty list show the loading or no-suggestions message instead of blank space.
		list.getCellList().setEmptyListWidget(emptyListWidget);
	}

	@Override
	protected void showList() {
		// Opened by Down or the arrow button: selects all box text and lists every value
		// regardless of what is typed.
		showList(SelectAction.SELECT_ALL, SuggestionsFilter.ALL);
	}
	
	private void showList(SelectAction selectAction, SuggestionsFilter suggestionsFilter) {

		selectAction.accept(new SelectAction.ISelectActionVisitor<Void>() {
			@Override
			public Void visitSelectAll() {
				box.setSelectionRange(0, box.getValue().length());
				return null;
			}

			@Override
			public Void visitNone() {
				return null;
			}
		});
		// Makes the popup exactly as wide as this widget.
		getList().asWidget().getElement().getStyle().setPropertyPx("width", getElement().getOffsetWidth());
		String text = suggestionsFilter.accept(new SuggestionsFilter.ISuggestionsFilterVisitor<String>() {
			@Override
			public String visitAll() {
				return "";
			}

			@Override
			public String visitFilter() {
				return box.getValue();
			}
		});
		// Objects.equal also handles a null lastSearchText; e.g. opening twice with "" reuses the
		// loaded list.
		if (Objects.equal(lastSearchText, text)) {
			// search text is still the same; no need to reload suggestions
			super.showList();
			setListHeight();
			return;
		}

		// suggested values may have changed
		if (suggestionHandlerRegistration != null) {
			suggestionHandlerRegistration.removeHandler();
			suggestionHandlerRegistration = null;
		}
		// Clearing the list first keeps stale suggestions from showing while the provider answers.
		setEmptyListMessage("Loading...");
		getList().setAcceptableValues(Collections.<T>emptyList());
		super.showList();
		setListHeight();
		// Recorded before loading because the default provider answers synchronously, inside the
		// loadSuggestions call.
		lastSearchText = text;
		suggestionHandlerRegistration = loadSuggestions(text, new SuccessCallback<Collection<T>>() {
			@Override
			public void onSuccess(Collection<T> suggestions) {
				suggestionHandlerRegistration = null;
				getList().setAcceptableValues(suggestions);
				setEmptyListMessage(noSuggestionsMessage);
				setListHeight();

			}
		});
	}

	private void setListHeight() {
		// Caps the list at 40% of the window; e.g. an 800px window gives 320px, so 200px of rows
		// shows in full and 500px of rows scrolls.
		int maxHeight = (int) (Window.getClientHeight() * 0.4); //Set height as 40% from browser window
		int allValuesHeight = list.getAllValuesHeight();

		if (maxHeight < allValuesHeight) {
			getList().setHeight(maxHeight + "px");
		} else {
			getList().setHeight(allValuesHeight + "px");
			// Flushing lays the list out at the new height before the horizontal scrollbar is
			// checked. If a scrollbar appears, its height is added so the last row is not covered.
			getList().flush();
			if (getList().isHscrollVisible()) {
				getList().setHeight(allValuesHeight + AbstractNativeScrollbar.getNativeScrollbarHeight() + "px");
			}
		}
	}

	private void setEmptyListMessage(String msg) {
		emptyListWidget.setText(msg);
	}

	@Override
	protected void listValueChanged(ValueChangeEvent<T> event) {
		// Goes through the two-argument setValue, so a pick from the list also rewrites the box
		// text.
		setValue(event.getValue(), true);
	}

	@Override
	protected void arrowMouseDown() {
		super.arrowMouseDown();
		// Returns focus to the box after an arrow click so keyboard handling continues.
		box.setFocus(true);
	}

	/**
	 * With setText false the value changes but the typed text stays, which the filter timer relies
	 * on.
	 */
	protected void setValue(T newValue, boolean fireEvents, boolean setText) {
		super.setValue(newValue, fireEvents);
		if (setText) {
			box.setText(textRenderer.render(newValue));
		}
	}

	@Override
	public void setValue(T newValue, boolean fireEvents) {
		setValue(newValue, fireEvents, true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		box.setEnabled(enabled);
		if (enabled) {
			// The placeholder is replaced on each setEnabled(true), so a text from setPlaceholder
			// lasts only until then.
			box.getElement().setAttribute("placeholder", "Type to filter");
		}else{
			box.getElement().removeAttribute("placeholder");
		}
	}

 	public void setPlaceholder(String placeholder){
		box.getElement().setAttribute("placeholder", placeholder);
	}

	@Override
	public String getText() {
		return box.getText();
	}

	@Override
	public void setAcceptableValues(Collection<T> values) {
		// Empties the shown list and resets lastSearchText so the next showList reloads. An open
		// popup is only resized here, not refilled.
		this.values.clear();
		setEmptyListMessage("Loading...");
		getList().setAcceptableValues(Collections.<T>emptyList());
		// different values are not yet loaded
		if (isListVisible()) {
			setListHeight();
		}
		lastSearchText = null;
		this.values.addAll(values);
		this.suggestionProvider.setInitialValues(values);
	}

	public boolean hasValue(T value) {
		return values.contains(value);
	}

	@Override
	public void setIsValueDisabledFunction(Function<T, Boolean> disabledFunction) {
		getList().setIsValueDisabledFunction(disabledFunction);
	}

	@Override
	public void setNoSuggestionsMessage(String message) {
		noSuggestionsMessage = message;
	}

	public void setSuggestionProvider(SuggestionProvider<T> suggestionProvider) {
		if (suggestionProvider == null) {
			throw new IllegalArgumentException("suggestionProvider must not be null");
		}
		this.suggestionProvider = suggestionProvider;
		// A newly installed provider gets the current values at once, so swapping providers after
		// setAcceptableValues keeps it in step.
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

	/**
	 * Invoked when pop-up (including list of suggestions) becomes visible.
	 * The method must call {@code callback} with an actual list of values.
	 * Until {@code callback} is called, the list shows the "Loading..." message and is empty.
	 * Only {@code callback} must be used for passing suggested values.
	 * @param searchText The current text that is typed in the text box. May be <code>null</code>.
	 * @param callback which should be called with appropriate a list of acceptable values for combo box pop-up
	 * @return loading handler registration
	 */
	protected HandlerRegistration loadSuggestions(String searchText, final SuccessCallback<Collection<T>> callback) {
		// After passing the suggestions on, the first one whose rendering equals the box text
		// exactly (case-sensitive) is selected and committed; e.g. typing "Apple" picks the value
		// rendered "Apple".
		SuccessCallback<Collection<T>> cbk = new SuccessCallback<Collection<T>>() {
			@Override
			public void onSuccess(Collection<T> suggestions) {
				callback.onSuccess(suggestions);
				for (T suggestedValue : suggestions) {
					if (textRenderer.render(suggestedValue).equals(box.getText())) {
						list.setValue(suggestedValue, false);
						setValue(suggestedValue, true);
						break;
					}
				}
			}
		};
		
		// Null or empty text becomes "", so providers never receive null, and other text is
		// lower-cased.
		if (!Strings.isNullOrEmpty(searchText)) {
			String normalizedSearchText = searchText.toLowerCase();
			suggestionProvider.getSuggestions(normalizedSearchText, cbk);
		} else {
			suggestionProvider.getSuggestions("", cbk);
		}		
		// Subclasses may return a registration that cancels their load, which showList removes
		// when a newer search begins.
		return NoopHandlerRegistration.INSTANCE;
	}

	/**
	 * Visitor-style enum: each caller must supply a branch for every constant.
	 */
	private static enum SelectAction {
		SELECT_ALL {
			@Override
			<T> T accept(ISelectActionVisitor<T> visitor) {
				return visitor.visitSelectAll();
			}
		},
		NONE {
			@Override
			<T> T accept(ISelectActionVisitor<T> visitor) {
				return visitor.visitNone();
			}
		};

		private interface ISelectActionVisitor<T> {
			T visitSelectAll();
			T visitNone();
		}

		abstract <T> T accept(ISelectActionVisitor<T> visitor);
	}

	private static enum SuggestionsFilter {
		FILTER {
			@Override
			<T> T accept(ISuggestionsFilterVisitor<T> visitor) {
				return visitor.visitFilter();
			}
		},
		ALL {
			@Override
			<T> T accept(ISuggestionsFilterVisitor<T> visitor) {
				return visitor.visitAll();
			}
		};

		private interface ISuggestionsFilterVisitor<T> {
			T visitFilter();
			T visitAll();
		}

		abstract <T> T accept(ISuggestionsFilterVisitor<T> visitor);
	}
	
	/**
	 * Receives setInitialValues on install and on every setAcceptableValues. It may call back
	 * synchronously or later, and until then the list shows "Loading...".
	 */
	public static interface SuggestionProvider<T> {
		/**
		 * Set a list of all values
		 * @param values all selectable values
		 */
		void setInitialValues(Collection<T> values);
		
		/**
		 * Delivers the values matching the search text to the callback.
		 * @param searchText
		 * 		The lower-cased text typed in the text box, or an empty string for all values.
		 * @param callback receives the matching values
		 */
		void getSuggestions(String searchText, SuccessCallback<Collection<T>> callback);
	}
}
