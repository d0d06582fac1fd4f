/*
 * Specialises the drop-down to an HTML box that shows the current value through one renderer,
 * while the popup list uses a second renderer. The value held when the popup opens is remembered;
 * changes made while it is open, by click or by keys, update the box silently, and a single
 * ValueChangeEvent fires on close if the value differs. The acceptable values can be given
 * directly, or loaded on first open from a supplier, with a loading placeholder shown while the
 * supplier runs.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.base.Function;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.welvitro.ccollab.webclient.common.CustomPopupPanel;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.async.SuccessRunnable;

import java.util.Collection;

public class CustomValueListBox<T>
		extends AbstractCustomValueSelect<T, HTML, CustomValueList<T>> implements IsCustomValueListBox<T>
{
	private SafeHtmlRenderer<T> boxRenderer;
	private SafeHtmlRenderer<T> listRenderer;

	/**
	 * Captured in showList and compared in onCloseEvent, so listeners get one event per
	 * open-and-close cycle.
	 */
	private T valueBeforeOpeningList;

	/**
	 * A pending loader for acceptable values; it is cleared once it delivers values or once its
	 * registration is removed.
	 */
	private SuccessRunnable<Collection<T>> supplier;

	public CustomValueListBox()
	{
		// The default renders through string concatenation, so a null value appears as the text
		// null; fromString escapes the text.
		this( new AbstractSafeHtmlRenderer<T>()
		{
			@Override
			public SafeHtml render( T value )
			{
				return SafeHtmlUtils.fromString( value + "" );
			}
		} );
	}

	public CustomValueListBox( SafeHtmlRenderer<T> renderer )
	{
		this( renderer, renderer );
	}

	public CustomValueListBox( SafeHtmlRenderer<T> boxRenderer, SafeHtmlRenderer<T> listRenderer )
	{
		super( new HTML() );
		setStylePrimaryName( "ccollab-CustomValueListBox" );

		this.boxRenderer = boxRenderer;
		this.listRenderer = listRenderer;
		// Keeps a long value on one line, with an arrow cursor rather than a text cursor.
		box.setWordWrap( false );
		box.getElement().getStyle().setCursor( Style.Cursor.DEFAULT );
	}

	@Override
	protected CustomValueList<T> createList()
	{
		return new CustomValueList<T>( listRenderer );
	}

	@Override
	protected void initList()
	{
		super.initList();
		// Combined with the maxHeight set in showList, long lists scroll inside the popup.
		getList().asWidget().getElement().getStyle().setOverflowY( Style.Overflow.AUTO );
		// Enter and Escape close the popup, and closing triggers onCloseEvent.
		WebClientUtils.addDomHandler( getList(), new KeyDownHandler()
		{
			@Override
			public void onKeyDown( KeyDownEvent event )
			{
				int keyCode = event.getNativeKeyCode();
				if( keyCode == KeyCodes.KEY_ENTER || keyCode == KeyCodes.KEY_ESCAPE )
				{
					hideList();
				}
			}
		}, KeyDownEvent.getType() );
	}

	@Override
	protected void showList()
	{
		// The max height is 40% of the window's client height; for example, an 800px window gives
		// a 320px list. The pending supplier runs only after the popup is shown, so the loading
		// placeholder is visible; on success the supplier is cleared so it runs only once, and the
		// real rows replace the placeholder.
		valueBeforeOpeningList = getValue();
		getList().asWidget().getElement().getStyle().setPropertyPx( "maxHeight",
				( int )( Window.getClientHeight() * 0.4 ) );
		super.showList();
		if( supplier != null )
		{
			supplier.run( new SuccessCallback<Collection<T>>()
			{
				@Override
				public void onSuccess( Collection<T> values )
				{
					supplier = null;
					getList().getCellList().setEmptyListWidget( null );
					setAcceptableValues( values );
				}
			} );
		}
		// Focus moves into the list so the arrow, Enter and Escape keys work right away.
		getList().getCellList().setFocus( true );
	}

	@Override
	protected CustomPopupPanel createPopup()
	{
		CustomPopupPanel customPopupPanel = super.createPopup();
		customPopupPanel.addHandler( new CloseHandler<CustomPopupPanel>()
		{
			@Override
			public void onClose( CloseEvent<CustomPopupPanel> event )
			{
				onCloseEvent();
			}
		}, CloseEvent.getType() );
		return customPopupPanel;
	}

	/**
	 * Compares with the value held when the popup opened; if they are equal, no event fires.
	 */
	protected void onCloseEvent()
	{
		ValueChangeEvent.fireIfNotEqual( this, valueBeforeOpeningList, getValue() );
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		// Dims the box while the control is disabled.
		box.getElement().getStyle().setOpacity( enabled ? 1 : 0.5 );
	}

	/**
	 * Both calls store the value without firing, so outside listeners hear of list changes only
	 * when the popup closes.
	 */
	@Override
	protected void listValueChanged( ValueChangeEvent<T> event )
	{
		super.listValueChanged( event );
		setValue( event.getValue(), false );
	}

	/**
	 * Every value change, with or without events, redraws the box text.
	 */
	@Override
	public void setValue( T value, boolean fireEvents )
	{
		super.setValue( value, fireEvents );
		updateBox();
	}

	private void updateBox()
	{
		// boxRenderer also receives null when there is no value.
		box.setHTML( boxRenderer.render( getValue() ) );
	}

	@Override
	public void setRenderer( SafeHtmlRenderer<T> renderer )
	{
		setBoxRenderer( renderer );
		setListRenderer( renderer );
	}

	@Override
	public void setBoxRenderer( SafeHtmlRenderer<T> renderer )
	{
		this.boxRenderer = renderer;
	}

	/**
	 * Applies to an existing list at once; otherwise it is used when the list is created. Existing
	 * rows show the new renderer only after a redraw.
	 */
	@Override
	public void setListRenderer( SafeHtmlRenderer<T> renderer )
	{
		this.listRenderer = renderer;
		if( list != null )
		{
			list.setRenderer( renderer );
		}
	}

	/**
	 * Creates the list if needed, so the predicate can be set before the first open.
	 */
	@Override
	public void setIsValueDisabledFunction( Function<T, Boolean> disabledFunction )
	{
		getList().setIsValueDisabledFunction( disabledFunction );
	}

	@Override
	public void setAcceptableValues( Collection<T> values )
	{
		getList().setAcceptableValues( values );
	}

	@Override
	public HandlerRegistration setAcceptableValues( SuccessRunnable<Collection<T>> supplier )
	{
		return setAcceptableValues( "Loading...", supplier );
	}

	@Override
	public HandlerRegistration setAcceptableValues( String loadingText, SuccessRunnable<Collection<T>> supplier )
	{
		return setAcceptableValues( SafeHtmlUtils.fromString( loadingText ), supplier );
	}

	/**
	 * The placeholder is shown as the list's empty-list widget until the supplier delivers values
	 * on the next open. The returned registration cancels a pending load and removes the
	 * placeholder; after loading it does nothing.
	 */
	@Override
	public HandlerRegistration setAcceptableValues( SafeHtml loadingHtml, SuccessRunnable<Collection<T>> supplier )
	{
		getList().getCellList().setEmptyListWidget( new HTML( loadingHtml ) );
		this.supplier = supplier;
		return new HandlerRegistration()
		{
			@Override
			public void removeHandler()
			{
				if( CustomValueListBox.this.supplier == null )
				{
					return;
				}
				CustomValueListBox.this.supplier = null;
				getList().getCellList().setEmptyListWidget( null );
			}
		};
	}
}
