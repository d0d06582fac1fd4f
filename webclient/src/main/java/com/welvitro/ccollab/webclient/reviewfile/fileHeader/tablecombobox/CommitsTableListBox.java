/*
 * A combo box whose closed face shows the current IFileChangeData as rendered HTML, with an arrow
 * label beside it, and whose popup holds a multi-column CommitsTableList. A mouse-down on the box
 * or the arrow toggles the popup. The list and the popup are each built on first use and then
 * cached. Picking a row stores it quietly; one ValueChangeEvent fires when the popup closes,
 * compared against the value saved when it opened. Rows can be given directly, or through a
 * supplier that runs when the list next opens while a loading text is shown.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader.tablecombobox;

import com.google.common.base.Function;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.HeadElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.BorderStyle;
import com.google.gwt.dom.client.Style.Cursor;
import com.google.gwt.dom.client.Style.Overflow;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.view.client.CellPreviewEvent;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessRunnable;

import java.util.Collection;
import java.util.List;

/**
 * ListBox implementation based on a cell table, supports multiple columns.
 *
 */
public class CommitsTableListBox extends Composite implements IsCommitsListBox, HasValue<IFileChangeData>, HasOpenHandlers<PopupPanel>,
		HasCloseHandlers<PopupPanel>, HasEnabled {

	private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);

	/**
	 * Interface for template.
	 */
	interface Template extends SafeHtmlTemplates {
		/**
		 * A two-cell table: the first cell stretches and the second is a fixed 16px for the arrow.
		 * The id placeholders let HTMLPanel.add drop the box and arrow widgets into those cells.
		 */
		@Template("<table cellspacing=\"0\" cellpadding=\"0\" style=\"width: 100%;\"><colgroup><col width=\"*\"/><col width=\"16px\"/></colgroup>" + "<tbody>"
				+ "<tr><td id=\"{0}\"/><td id=\"{1}\"/>" + "</tr>" + "</tbody>" + "</table>")
		SafeHtml layout(String boxId, String arrowId);

		// TODO: move it to a css
	}

	private static final Template TEMPLATE;
	static {
		// Injects the shared resource stylesheet once, when the class first loads, before any
		// instance is built.
		COMMON_RESOURCES.style().ensureInjected();
		TEMPLATE = GWT.create(Template.class);
	}

	/**
	 * The style name of the select arrow.
	 */
	public static final String ARROW_PRIMARY_STYLE_NAME = "ccollab-AbstractCustomValueSelect-Arrow";

	public static final String BOX_PRIMARY_STYLE_NAME = "ccollab-AbstractCustomValueSelect-Box";

	public static final String LIST_PRIMARY_STYLE_NAME = "ccollab-commits-select-list";

	protected HTML box;
	protected Label arrow;
	protected PopupPanel popup;
	/**
	 * The current selection, or null if none has been set; updateBox renders it into the box.
	 */
	protected IFileChangeData value;
	protected CommitsTableList list;

	private SafeHtmlRenderer<IFileChangeData> boxRenderer;
	private SafeHtmlRenderer<IFileChangeData> listRenderer;

	/**
	 * Value before opening the list.
	 */
	private IFileChangeData valueBeforeOpeningList;
	/**
	 * The pending loader of list rows. It is cleared when it succeeds or when its registration is
	 * removed, so it runs at most once successfully.
	 */
	private SuccessRunnable<Collection<IFileChangeData>> supplier;

	/**
	 * Initializes the box.
	 */
	private void initializeBox() {
		box = new HTML();

		box.setStylePrimaryName(BOX_PRIMARY_STYLE_NAME);

		Style style = box.getElement().getStyle();
		style.setBorderStyle(BorderStyle.NONE);
		style.setProperty("outline", "none");
		style.setWidth(100.0, Unit.PCT);

		// Toggles on mouse-down. The popup lists the box and arrow as auto-hide partners, so this
		// press does not also auto-hide an open popup before the toggle closes it.
		box.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				if (isEnabled()) {
					toggleListVisibility();
				}
			}
		});

		box.setWordWrap(false);
		box.getElement().getStyle().setCursor(Cursor.DEFAULT);
	}

	private void initializeArrow() {
		arrow = new Label("");
		arrow.addMouseDownHandler(new MouseDownHandler() {
			@Override
			public void onMouseDown(MouseDownEvent event) {
				arrowMousedown();
			}
		});
		arrow.setStylePrimaryName(ARROW_PRIMARY_STYLE_NAME);
	}

	private void initializeBaseBox() {
		initializeBox();
		initializeArrow();

		// Unique ids keep several instances on one page from placing widgets into each other's
		// cells.
		final String boxId = HTMLPanel.createUniqueId();
		final String arrowId = HTMLPanel.createUniqueId();
		final HTMLPanel widget = new HTMLPanel(TEMPLATE.layout(boxId, arrowId));
		widget.add(box, boxId);
		widget.add(arrow, arrowId);
		initWidget(widget);

		setStylePrimaryName("ccollab-CustomValueListBox");
	}

	/**
	 * Creates the default renderer, which renders the string form of the value.
	 */
	private AbstractSafeHtmlRenderer<IFileChangeData> createDefaultRenderer() {
		AbstractSafeHtmlRenderer<IFileChangeData> defaultRenderer = new AbstractSafeHtmlRenderer<IFileChangeData>() {
			@Override
			public SafeHtml render(IFileChangeData value) {
				// Concatenating with "" turns a null value into the text "null" instead of
				// throwing.
				return SafeHtmlUtils.fromString(value + "");
			}
		};
		return defaultRenderer;
	}

	/**
	 * Default constructor.
	 */
	public CommitsTableListBox() {
		initializeBaseBox();
		AbstractSafeHtmlRenderer<IFileChangeData> defaultRenderer = createDefaultRenderer();
		// One renderer instance serves both box and list. The list does not exist yet, so
		// setListRenderer only stores it for getList to use.
		setBoxRenderer(defaultRenderer);
		setListRenderer(defaultRenderer);
	}

	/**
	 * @return the list.
	 */
	private CommitsTableList getList() {
		if (list == null) {
			// The list must be assigned before initializeList runs, because initializeList calls
			// getList again; otherwise the two would recurse without end.
			list = new CommitsTableList(listRenderer);
			initializeList();
		}

		return list;
	}

	/**
	 * Initializes the list.
	 */
	protected void initializeList() {
		CommitsTableList list = getList();

		list.setStylePrimaryName(LIST_PRIMARY_STYLE_NAME);

		list.addValueChangeHandler(new ValueChangeHandler<IFileChangeData>() {
			@Override
			public void onValueChange(ValueChangeEvent<IFileChangeData> event) {
				listValueChanged(event);
			}
		});

		// A click on any cell closes the popup. The selection itself arrives through the value
		// change handler above, and closing then fires the box's change event.
		list.getCellTable().addCellPreviewHandler(new CellPreviewEvent.Handler<IFileChangeData>() {
			@Override
			public void onCellPreview(CellPreviewEvent<IFileChangeData> event) {
				if ("click".equals(event.getNativeEvent().getType())) {
					hideList();
				}
			}
		});

		// Lets the list scroll once showList caps its height.
		list.asWidget().getElement().getStyle().setOverflowY(Overflow.AUTO);

		WebClientUtils.addDomHandler(getList(), new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				int keyCode = event.getNativeKeyCode();
				if (keyCode == KeyCodes.KEY_ENTER || keyCode == KeyCodes.KEY_ESCAPE) {
					hideList();
				}
			}
		}, KeyDownEvent.getType());
	}

	public void setPopupCommitClass(String popupCommitClass) {
		CommitsTableList list = getList();
		list.setPopupCommitClass(popupCommitClass);
	}

	/**
	 * Creates popup for box.
	 * 
	 * @return PopupPanel.
	 */
	protected PopupPanel createPopup() {
		PopupPanel popup = new PopupPanel();
		popup.setWidget(getList());
		popup.setAutoHideEnabled(true);
		popup.setAutoHideOnHistoryEventsEnabled(true);
		popup.addAutoHidePartner(box.getElement());
		popup.addAutoHidePartner(arrow.getElement());

		// Registered once, because getPopup caches the popup. Any page scroll or window resize
		// closes the list, since its position was fixed relative to the box when shown.
		RootPanel.get().addDomHandler(new ScrollHandler() {
			@Override
			public void onScroll(ScrollEvent event) {
				if (getPopup().isVisible())
					hideList();
			}
		}, ScrollEvent.getType());

		Window.addResizeHandler(new ResizeHandler() {
			@Override
			public void onResize(ResizeEvent event) {
				hideList();
			}
		});

		popup.addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				// Fires only if the value differs from the one saved by showList. Example: open
				// with A, pick B, then C, then close gives one event from A to C; reopening and
				// closing without a change fires nothing.
				ValueChangeEvent.fireIfNotEqual(CommitsTableListBox.this, valueBeforeOpeningList, getValue());
			}
		});

		return popup;
	}

	/**
	 * @return popup.
	 */
	private PopupPanel getPopup() {
		if (popup == null) {
			popup = createPopup();
		}
		return popup;
	}

	/**
	 * Returns combobox description column stylesheet. Inserts empty stylesheet into document if necessary.
	 * 
	 * @return combobox description column stylesheet.
	 */
	private Element getComboboxDescriptionColumnStyleElement() {
		// The fixed id makes one style element shared by every instance in the document. It is
		// created on first use, and each later call overwrites its single rule.
		final String COMMITS_COMBOBOX_DESCRIPTION_COLUMN_STYLE_ID = "commits-combobox-description-column";

		Document document = getList().getCellTable().getElement().getOwnerDocument();
		Element styleElement = document.getElementById(COMMITS_COMBOBOX_DESCRIPTION_COLUMN_STYLE_ID);
		if (styleElement == null) {
			HeadElement headElement = document.getHead();
			styleElement = document.createStyleElement();
			styleElement.setId(COMMITS_COMBOBOX_DESCRIPTION_COLUMN_STYLE_ID);
			headElement.appendChild(styleElement);
		}
		return styleElement;
	}

	private void setDescriptionColumnMaxWidth(int maxWidth) {
		// A zero or negative width, such as from a box not yet laid out, leaves the current rule
		// untouched.
		if (maxWidth <= 0) {
			return;
		}
		Element styleElement = getComboboxDescriptionColumnStyleElement();
		styleElement.setInnerText(".commit-combobox-description-column {max-width:" + maxWidth + "px;}");
	}

	protected void showList() {
		valueBeforeOpeningList = getValue();
		// Caps the list at 40% of the window's client height, for example 320px for an 800px
		// window. This runs even when the list is already open.
		getList().asWidget().getElement().getStyle().setPropertyPx("maxHeight", (int) (Window.getClientHeight() * 0.4));

		if (isListVisible()) {
			return;
		}

		getList().setValue(getValue());

		int baseBoxWidgetWidth = getElement().getClientWidth();
		// A first pass caps the description column at the box width so the table can be measured
		// after it is shown.
		setDescriptionColumnMaxWidth(baseBoxWidgetWidth);

		PopupPanel popup = getPopup();
		// The popup is given the box's full offset width so it lines up under the box.
		popup.asWidget().getElement().getStyle().setPropertyPx("width", getElement().getOffsetWidth());
		popup.showRelativeTo(this);

		OpenEvent.fire(this, popup);

		int cellTableWidth = getList().getCellTable().getElement().getClientWidth();
		int delta = cellTableWidth - baseBoxWidgetWidth;
		int horizontalPaddingWidth = 4; // TODO fetch it from CSS
		// Shrinks the column by however much the table overflows. Example: box 300, table 340
		// gives delta 40, so the new cap is 300 - 40 - 4 = 256.
		int newDescriptionColumnMaxWidth = baseBoxWidgetWidth - delta - horizontalPaddingWidth;
		setDescriptionColumnMaxWidth(newDescriptionColumnMaxWidth);

		// Retrieve values if supplier was set.
		if (supplier != null) {
			// The supplier is cleared only on success. If it never succeeds, it runs again on the
			// next opening. Clearing the empty-table widget removes the loading text before the
			// rows arrive.
			supplier.run(new SuccessCallback<Collection<IFileChangeData>>() {
				@Override
				public void onSuccess(Collection<IFileChangeData> values) {
					supplier = null;
					getList().getCellTable().setEmptyTableWidget(null);
					setAcceptableValues(values);
				}
			});
		}

		// move the focus to showed list to make "enter" handler work
		getList().getCellTable().setFocus(true);
	}

	/**
	 * Hides the list.
	 */
	protected final void hideList() {
		// Returns early when the popup was never created, so hiding never builds one.
		if (!isListVisible()) {
			return;
		}

		PopupPanel popup = getPopup();
		popup.hide();
	}

	/**
	 * Toggles the list visibility.
	 */
	protected void toggleListVisibility() {
		if (isListVisible()) {
			hideList();
		} else {
			showList();
		}
	}

	/**
	 * @return <code>true</code> if list is visible, <code>false</code> otherwise.
	 */
	protected boolean isListVisible() {
		// Checks the field directly rather than getPopup, so asking about visibility does not
		// create the popup.
		return popup == null ? false : popup.isShowing();
	}

	/**
	 * Triggered on <code>mousedown</code> on arrow.
	 */
	protected void arrowMousedown() {
		if (isEnabled()) {
			toggleListVisibility();
		}
	}

	@Override
	public void redraw() {
		getList().redraw();
	}

	@Override
	public boolean isEnabled() {
		// TODO setting disabled state is not implemented
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled) {
			hideList();
		}
		// Dims the box to half opacity when disabled.
		box.getElement().getStyle().setOpacity(enabled ? 1.0 : 0.5);
	}

	/**
	 * Method invoked when selection in the list is changed.
	 * 
	 * @param event
	 *            the event.
	 */
	protected void listValueChanged(ValueChangeEvent<IFileChangeData> event) {
		// No event is fired here; the box's change event is deferred to the popup close handler.
		setValue(event.getValue(), false);
	}

	/**
	 * @return the value.
	 */
	@Override
	public IFileChangeData getValue() {
		return value;
	}

	private void updateBox() {
		// The renderer receives null when no value is set; the default renderer shows "null".
		box.setHTML(boxRenderer.render(getValue()));
	}

	@Override
	public void setValue(IFileChangeData newValue, boolean fireEvents) {
		IFileChangeData oldValue = value;
		value = newValue;

		if (fireEvents) {
			// fireIfNotEqual skips the event when the old and new values are equal.
			ValueChangeEvent.fireIfNotEqual(this, oldValue, newValue);
		}

		updateBox();
	}

	@Override
	public void setValue(IFileChangeData value) {
		setValue(value, false);
	}

	@Override
	public void setRenderer(SafeHtmlRenderer<IFileChangeData> renderer) {
		setBoxRenderer(renderer);
		setListRenderer(renderer);
	}

	@Override
	public void setBoxRenderer(SafeHtmlRenderer<IFileChangeData> renderer) {
		this.boxRenderer = renderer;
	}

	@Override
	public void setListRenderer(SafeHtmlRenderer<IFileChangeData> renderer) {
		this.listRenderer = renderer;

		// Passes the renderer on only if the list already exists; otherwise getList uses the
		// stored renderer when it builds the list.
		if (this.list != null) {
			list.setRenderer(renderer);
		}
	}

	@Override
	public void setIsValueDisabledFunction(Function<IFileChangeData, Boolean> disabledFunction) {
		// Disabling single values is not supported.
	}

	@Override
	public void initializeColumns(List<String> columns) {
		getList().initializeColumns(columns);
	}

	@Override
	public void setAcceptableValues(Collection<IFileChangeData> values) {
		getList().setAcceptableValues(values);
	}

	@Override
	public HandlerRegistration setAcceptableValues(SuccessRunnable<Collection<IFileChangeData>> supplier) {
		return setAcceptableValues("Loading...", supplier);
	}

	@Override
	public HandlerRegistration setAcceptableValues(String loadingText, SuccessRunnable<Collection<IFileChangeData>> supplier) {
		return setAcceptableValues(SafeHtmlUtils.fromString(loadingText), supplier);
	}

	@Override
	public HandlerRegistration setAcceptableValues(SafeHtml loadingHtml, SuccessRunnable<Collection<IFileChangeData>> supplier) {
		// The loading HTML is the table's empty widget, so it shows only while the table has no
		// rows.
		getList().getCellTable().setEmptyTableWidget(new HTML(loadingHtml));
		this.supplier = supplier;
		return new HandlerRegistration() {
			@Override
			public void removeHandler() {
				// Does nothing once the supplier has succeeded or was already removed, so the
				// loading widget is cleared only while a load is still pending.
				if (CommitsTableListBox.this.supplier == null) {
					return;
				}
				CommitsTableListBox.this.supplier = null;
				getList().getCellTable().setEmptyTableWidget(null);
			};
		};
	}

	@Override
	public HandlerRegistration addOpenHandler(OpenHandler<PopupPanel> handler) {
		// Open handlers attach to the box itself, which fires OpenEvent from showList after the
		// popup appears.
		return addHandler(handler, OpenEvent.getType());
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<IFileChangeData> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	@Override
	public HandlerRegistration addCloseHandler(CloseHandler<PopupPanel> handler) {
		// Close handlers go straight onto the popup, which forces it to be created now.
		return getPopup().addCloseHandler(handler);
	}
}
