/*
 * Builds a drop-down selector from a box widget and a 16px arrow label, placed side by side in a
 * two-cell table through an HTMLPanel template. A mouse-down on either part toggles a popup that
 * holds the value list; the list and the popup are created lazily on first use by getList and
 * getPopup. When the list reports a new value, it is copied into this control's own value field. A
 * click in a list cell closes the popup. OpenEvent is fired after the popup is shown.
 * ValueChangeEvent is fired only from setValue with fireEvents set.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.HasMouseDownHandlers;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.welvitro.ccollab.webclient.common.CustomPopupPanel;
import com.welvitro.ccollab.webclient.common.IWebclientResources;

/**
 * A custom control to select values from a collection of acceptable values, shown in a popup list.
 *
 * @param <T> value type
 * @param <B> box type
 * @param <L> list type
 */
public abstract class AbstractCustomValueSelect<T, B extends Widget & HasMouseDownHandlers, L extends CustomValueList<T>>
		extends Composite
		implements HasValue<T>, HasOpenHandlers<CustomPopupPanel>, HasCloseHandlers<CustomPopupPanel>, HasEnabled {
	public static final String BOX_PRIMARY_STYLE_NAME = "ccollab-AbstractCustomValueSelect-Box";
	public static final String ARROW_PRIMARY_STYLE_NAME = "ccollab-AbstractCustomValueSelect-Arrow";
	public static final String LIST_PRIMARY_STYLE_NAME = "ccollab-AbstractCustomValueSelect-List";

	private static final IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);

	private static final Template TEMPLATE = GWT.create( Template.class );

	/**
	 * Runs once when the class loads, so the shared stylesheet is present before any instance is
	 * drawn.
	 */
	static
	{
		COMMON_RESOURCES.style().ensureInjected();
	}

	protected final B box;
	protected final Label arrow;
	/**
	 * Null until getList first runs; read it through getList, or check for null.
	 */
	protected L list;
	/**
	 * Null until getPopup first runs; isListVisible reads it directly so that a visibility check
	 * never creates the popup.
	 */
	protected CustomPopupPanel popup;
	/**
	 * The committed value of this control; it is separate from the list's own value, which
	 * showList syncs from it.
	 */
	protected T value;
	private boolean isEnabled = true;


	protected AbstractCustomValueSelect(B box)
	{
		this.box = box;
		box.setStylePrimaryName( BOX_PRIMARY_STYLE_NAME );

		Style style = box.getElement().getStyle();
		style.setBorderStyle( Style.BorderStyle.NONE );
		// Both the border and the focus outline are removed, so the surrounding table supplies the
		// visible frame.
		style.setProperty( "outline", "none" ); // hides border on focus
		style.setWidth( 100, Style.Unit.PCT );

		// The toggle runs on mouse-down rather than click; the box is also an auto-hide partner of
		// the popup, so this press is not also taken as an outside click.
		box.addMouseDownHandler( new MouseDownHandler()
		{
			@Override
			public void onMouseDown( MouseDownEvent event )
			{
				if( isEnabled() )
				{
					toggleListVisibility();
				}
			}
		} );

		arrow = new Label( "" );
		arrow.addMouseDownHandler( new MouseDownHandler()
		{
			@Override
			public void onMouseDown( MouseDownEvent event )
			{
				arrowMouseDown();
			}
		} );
		arrow.setStylePrimaryName( ARROW_PRIMARY_STYLE_NAME );

		// A fresh id for each instance keeps the two cells distinct when several selectors share a
		// page; HTMLPanel.add puts each widget into the element with the given id.
		String boxId = HTMLPanel.createUniqueId();
		String arrowId = HTMLPanel.createUniqueId();

		HTMLPanel widget = createBaseWidget( boxId, arrowId );
		widget.add( box, boxId );
		widget.add( arrow, arrowId );

		initWidget( widget );
	}

	/**
	 * Overridable layout; any replacement must still contain elements with both given ids, because
	 * the constructor adds the box and the arrow into them.
	 */
	protected HTMLPanel createBaseWidget( String boxId, String arrowId )
	{
		return new HTMLPanel( TEMPLATE.layout( boxId, arrowId ) );
	}

	protected abstract L createList();

	/**
	 * Called only from getList, right after createList, so each list is set up once; subclasses
	 * that override it must call super.
	 */
	protected void initList()
	{
		L list = getList();
		list.setStylePrimaryName( LIST_PRIMARY_STYLE_NAME );
		list.addValueChangeHandler( new ValueChangeHandler<T>()
		{
			@Override
			public void onValueChange( ValueChangeEvent<T> event )
			{
				listValueChanged( event );
			}
		} );
		// This handler is added after the list's own preview handler, which was registered in the
		// list's constructor, so a click can commit its value before the popup closes.
		list.getCellList().addCellPreviewHandler( prepareCellPreviewHandler() );
	}

	protected CellPreviewEvent.Handler<T> prepareCellPreviewHandler()
	{
		return new CellPreviewEvent.Handler<T>()
		{
			@Override
			public void onCellPreview( CellPreviewEvent<T> event )
			{
				if( "click".equals( event.getNativeEvent().getType() ) )
				{
					hideList();
				}
			}
		};
	}

	/**
	 * Hook for subclasses; by default the arrow acts exactly like the box.
	 */
	protected void arrowMouseDown()
	{
		if( isEnabled() )
		{
			toggleListVisibility();
		}
	}

	/**
	 * Stores the list's value without firing events; subclasses decide when listeners get told.
	 */
	protected void listValueChanged( ValueChangeEvent<T> event )
	{
		setValue( event.getValue() );
	}

	protected L getList()
	{
		if( list == null )
		{
			list = createList();
			initList();
		}

		return list;
	}

	public void redraw()
	{
		getList().redraw();
	}

	/**
	 * Auto-hide closes the popup on outside clicks and on history changes; the box and arrow are
	 * excluded so that pressing them toggles the popup instead.
	 */
	protected CustomPopupPanel createPopup()
	{
		CustomPopupPanel customPopupPanel = new CustomPopupPanel();
		customPopupPanel.setWidget( getList() );
		customPopupPanel.setAutoHideEnabled( true );
		customPopupPanel.setAutoHideOnHistoryEventsEnabled( true );
		customPopupPanel.addAutoHidePartner( box.getElement() );
		customPopupPanel.addAutoHidePartner( arrow.getElement() );
		customPopupPanel.addCloseHandler( event -> hideList() );

		return customPopupPanel;
	}

	protected CustomPopupPanel getPopup()
	{
		if( popup == null )
		{
			popup = createPopup();
		}

		return popup;
	}

	protected boolean isListVisible()
	{
		// Reports false when the popup was never created, so no popup is built just to check.
		return popup == null ? false : popup.isShowing();
	}

	/**
	 * Empty hook, called after the popup is positioned and before OpenEvent fires.
	 */
	protected void prepareToShowList()
	{

	}

	/**
	 * Does nothing if the popup is already open. Otherwise it selects the current value in the
	 * list, sets the list's minimum width to this widget's width (a 180px selector gives a list at
	 * least 180px wide), shows the popup, and then fires OpenEvent.
	 */
	protected void showList()
	{
		if( isListVisible() )
		{
			return;
		}
		getList().setValue( getValue() );
		getList().asWidget().getElement().getStyle().setPropertyPx( "minWidth", getElement().getOffsetWidth() );

		CustomPopupPanel popup = getPopup();
		popup.showRelativeTo( this );

		prepareToShowList();
		OpenEvent.fire( this, popup );
	}

	/**
	 * Does nothing when the popup is not showing, so callers such as setEnabled and the cell click
	 * handler can call it freely.
	 */
	protected void hideList()
	{
		if( !isListVisible() )
		{
			return;
		}
		CustomPopupPanel popup = getPopup();
		popup.hide();
	}

	protected void toggleListVisibility()
	{
		if( isListVisible() )
			hideList();
		else
			showList();
	}

	@Override
	public HandlerRegistration addOpenHandler( OpenHandler<CustomPopupPanel> handler )
	{
		return addHandler( handler, OpenEvent.getType() );
	}

	@Override
	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * Disabling closes an open list; enabling does not reopen it.
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		isEnabled = enabled;
		if( !isEnabled )
		{
			hideList();
		}
	}

	@Override
	public T getValue()
	{
		return value;
	}

	@Override
	public void setValue( T value )
	{
		setValue( value, false );
	}

	/**
	 * fireIfNotEqual sends no event when the old and new values are equal, which includes both
	 * being null.
	 */
	@Override
	public void setValue( T newValue, boolean fireEvents )
	{
		T oldValue = value;
		value = newValue;
		if( fireEvents )
		{
			ValueChangeEvent.fireIfNotEqual( this, oldValue, newValue );
		}
	}

	@Override
	public HandlerRegistration addValueChangeHandler( ValueChangeHandler<T> handler )
	{
		return addHandler( handler, ValueChangeEvent.getType() );
	}

	/**
	 * Registers the handler on the popup itself, creating the popup if it does not exist yet.
	 */
	public HandlerRegistration addCloseHandler( CloseHandler<CustomPopupPanel> handler )
	{
		return getPopup().addHandler( handler, CloseEvent.getType() );
	}

	/**
	 * The first column takes the remaining width for the box, and the second is a fixed 16px wide
	 * for the arrow.
	 */
	interface Template extends SafeHtmlTemplates
	{
		@SafeHtmlTemplates.Template( "<table cellspacing=\"0\" cellpadding=\"0\" style=\"width: 100%;\"><colgroup><col width=\"*\"/><col width=\"16px\"/></colgroup><tbody><tr><td id=\"{0}\"/><td id=\"{1}\"/></tr></tbody></table>" )
		SafeHtml layout(String boxId, String arrowId);
	}
}
