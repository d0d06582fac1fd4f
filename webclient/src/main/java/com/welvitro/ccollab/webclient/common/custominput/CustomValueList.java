/*
 * Shows a list of acceptable values in a CellList wrapped in a FocusPanel. A single-selection
 * model tracks the highlighted row, and the value field holds the committed choice. Hovering
 * highlights a row. A click, the Enter key or the arrow keys commit a row with a ValueChangeEvent.
 * An optional predicate marks values as disabled: disabled rows are drawn faded and are skipped by
 * hover, click, selection and keyboard navigation. setAcceptableValues replaces all rows and
 * clears the value.
 */
package com.welvitro.ccollab.webclient.common.custominput;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.CellPreviewEvent;
import com.google.gwt.view.client.DefaultSelectionEventManager;
import com.google.gwt.view.client.SelectionModel;
import com.google.gwt.view.client.SingleSelectionModel;
import com.welvitro.ccollab.webclient.common.ButtonUpdatable;
import com.welvitro.ccollab.webclient.common.WebClientUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CustomValueList<T> extends Composite implements IsWidget, HasConstrainedValue<T>
{
	private final FocusPanel focusPanel;

	/**
	 * Focus requests on the cell list are redirected so the wrapping FocusPanel, which owns the
	 * key handler, takes focus.
	 */
	protected final CellList<T> cellList;

	protected SelectionModel<T> selectionModel;

	/**
	 * Null means no value is disabled.
	 */
	private Function<T, Boolean> disabledFunction;
	private SafeHtmlRenderer<T> renderer;
	protected T value;

	public CustomValueList(SafeHtmlRenderer<T> renderer)
	{
		this.renderer = renderer;

		// These three browser events must be listed as consumed by the cell, or the preview
		// handlers never see them.
		cellList = new CellList<T>( new AbstractCell<T>( "mouseover", "mouseout", "click" )
		{
			@Override
			public void render( Cell.Context context, T value, SafeHtmlBuilder sb )
			{
				// Disabled rows are drawn at half opacity with the default cursor, so they look
				// inert.
				if( isValueDisabled( value ) )
					sb.appendHtmlConstant( "<div style=\"opacity: .5; cursor: default;\">" );
				else
					sb.appendHtmlConstant( "<div>" );

				// Reads the renderer field at render time, so a renderer set through setRenderer
				// shows up on the next redraw.
				CustomValueList.this.renderer.render( value, sb );
				sb.appendHtmlConstant( "</div>" );
			}
		} )
		{
			// Reports the selection model's row instead of CellList's own keyboard row, so the
			// highlight follows hover and keyboard navigation. It returns -1 when nothing is
			// selected, or when the selection is not among the visible items.
			@Override
			public int getKeyboardSelectedRow()
			{
				T selectedObject = getLastSelected();
				if( selectedObject == null )
				{
					return -1;
				}
				return getVisibleItems().indexOf( selectedObject );

			}

			@Override
			public void setFocus( boolean focused )
			{
				//the real leaf is not the CustomValueList but CellList itself.
				//here we intercept focus event and we move it to focusPanel. that is, there will be only ONE focus element
				if( focused )
				{
					focusPanel.setFocus( focused );
				}
				super.setFocus( focused );
			}
		};
		// The page size is the largest int, so every acceptable value is rendered and no paging
		// happens.
		cellList.setPageSize( Integer.MAX_VALUE );

		focusPanel = new FocusPanel( cellList );
		Style style = focusPanel.getElement().getStyle();
		style.setProperty( "outline", "none" ); // hides border on focus

		// prepareSelectionModel assigns the selectionModel field, so it has to run before the
		// model is handed to the cell list.
		DefaultSelectionEventManager<T> selectionEventManager = prepareSelectionModel();

		cellList.setSelectionModel( selectionModel, selectionEventManager );
		cellList.addCellPreviewHandler( prepareCellPreviewHandler() );

		// CellList's built-in keyboard handling is switched off; the key handler below takes its
		// place.
		cellList.setKeyboardSelectionPolicy( HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED );
		WebClientUtils.addDomHandler( this, new KeyDownHandler()
		{
			@Override
			public void onKeyDown( KeyDownEvent event )
			{
				switch( event.getNativeKeyCode() )
				{
				case KeyCodes.KEY_DOWN:
				case KeyCodes.KEY_UP:
				{
					// Prevents the browser from scrolling on the arrow keys and keeps the key
					// event from reaching outer handlers.
					event.preventDefault();
					event.stopPropagation();
					int nativeKeyCode = event.getNativeKeyCode();
					KeyboardNavigateDirection direction =
							nativeKeyCode == KeyCodes.KEY_DOWN ? KeyboardNavigateDirection.DOWN : KeyboardNavigateDirection.UP;
					keyboardNavigate( direction );
					break;
				}
				case KeyCodes.KEY_ENTER:
				{
					pressEnterProcessor();
					break;
				}
				case KeyCodes.KEY_ESCAPE:
				{
					pressEscapeProcessor();
					break;
				}
				}
			}
		}, KeyDownEvent.getType() );

		initWidget( focusPanel );
	}

	/**
	 * Commits the highlighted row. When nothing is highlighted, this commits null.
	 */
	protected void pressEnterProcessor()
	{
		setValue( getLastSelected(), true );
	}

	/**
	 * Does nothing here; in CustomValueListBox, Escape closes the popup through that class's own
	 * key handler.
	 */
	protected void pressEscapeProcessor()
	{

	}

	/**
	 * On hover, a non-disabled row is highlighted. On click, a non-disabled row is committed with
	 * an event, while a click on a disabled row is cancelled so the selection manager does not act
	 * on it.
	 */
	protected CellPreviewEvent.Handler<T> prepareCellPreviewHandler()
	{
		return new CellPreviewEvent.Handler<T>()
		{
			@Override
			public void onCellPreview( CellPreviewEvent<T> event )
			{
				T eventValue = event.getValue();
				boolean isDisabled = isValueDisabled( eventValue );
				if( "mouseover".equals( event.getNativeEvent().getType() ) )
				{
					if( !isDisabled )
					{
						selectionModel.setSelected( eventValue, true );
					}
				}
				else if( "click".equals( event.getNativeEvent().getType() ) )
				{
					if( !isDisabled )
					{
						setValue( eventValue, true );
					}
					if( isDisabled )
					{
						event.setCanceled( true );
					}
				}
			}
		};
	}

	protected void setSelected( T object, Boolean shouldBeSelected )
	{

	}

	protected void clearSelection()
	{
	}

	/**
	 * Creates the single-selection model and an event manager whose translator ignores disabled
	 * rows and never clears the current selection.
	 */
	protected DefaultSelectionEventManager<T> prepareSelectionModel()
	{
		selectionModel = new SingleSelectionModel<T>();

		return DefaultSelectionEventManager.createCustomManager( new DefaultSelectionEventManager.EventTranslator<T>()
		{
			@Override
			public DefaultSelectionEventManager.SelectAction translateSelectionEvent( CellPreviewEvent<T> event )
			{
				if( isValueDisabled( event.getValue() ) )
				{
					return DefaultSelectionEventManager.SelectAction.IGNORE;
				}
				return DefaultSelectionEventManager.SelectAction.DEFAULT;
			}

			@Override
			public boolean clearCurrentSelection( CellPreviewEvent<T> event )
			{
				return false;
			}
		} );
	}

	protected T getLastSelected()
	{
		// The cast requires the model to be a SingleSelectionModel; an override of
		// prepareSelectionModel must keep that.
		return ( ( SingleSelectionModel<T> )selectionModel ).getSelectedObject();
	}

	/**
	 * Walks the visible values in the given order (reversed for up) and commits the first
	 * non-disabled value after the current selection. For example, with rows A, B, C and B
	 * selected, down commits C and up commits A. If C is selected, down finds nothing and leaves
	 * the value unchanged, since there is no wrap-around. With no selection, the walk starts at
	 * the first row (for down) or the last row (for up).
	 */
	public void keyboardNavigate( KeyboardNavigateDirection direction )
	{
		List<T> values = direction.accept( new IKeyboardNavigateDirectionVisitor<List<T>>()
		{
			@Override
			public List<T> visitUp()
			{
				return Lists.reverse( visitDown() );
			}

			@Override
			public List<T> visitDown()
			{
				return getValues();
			}
		} );
		T selectedObject = getLastSelected();
		Iterator<T> itr;
		if( selectedObject != null )
		{
			int position = 0;
			for( T value : values )
			{
				if( value.equals( selectedObject ) )
				{
					break;
				}
				position++;
			}
			position = position == values.size() ? 0 : position;
			itr = values.listIterator( position );
			itr.next();
		}
		else
		{
			itr = values.iterator();
		}
		while( itr.hasNext() )
		{
			T nextValue = itr.next();
			if( !isValueDisabled( nextValue ) )
			{
				setValue( nextValue, true );
				break;
			}
		}
	}

	/**
	 * Because the page size covers every row, the visible items are all the acceptable values.
	 */
	protected List<T> getValues()
	{
		return cellList.getVisibleItems();
	}

	public void setRenderer( SafeHtmlRenderer<T> renderer )
	{
		this.renderer = renderer;
	}

	public CellList<T> getCellList()
	{
		return cellList;
	}

	/**
	 * Redraws at once so the faded styling matches the new predicate.
	 */
	public void setIsValueDisabledFunction( Function<T, Boolean> disabledFunction )
	{
		this.disabledFunction = disabledFunction;
		redraw();
	}

	public void redraw()
	{
		cellList.redraw();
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
	 * A null value clears the highlighted row; any other value becomes the selected row. An event
	 * fires only when asked for and only if the value actually changed.
	 */
	@Override
	public void setValue( T newValue, boolean fireEvents )
	{
		T oldValue = getValue();
		value = newValue;
		if( newValue == null )
		{
			T selection = getLastSelected();
			if( selection != null )
			{
				selectionModel.setSelected( selection, false );
			}
		}
		else
		{
			selectionModel.setSelected( newValue, true );
		}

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
	 * Replaces all rows, updates the row count, and clears the value without firing, so listeners
	 * are not told of this reset.
	 */
	@Override
	public void setAcceptableValues( Collection<T> values )
	{
		assert !values.contains( null ) : "Null means 'clear selection' - it can not be an acceptable value";
		cellList.setRowData( 0, Lists.newArrayList( values ) );
		cellList.setRowCount( values.size() );
		setValue( null );
	}

	protected boolean isValueDisabled( T value )
	{
		return disabledFunction != null && disabledFunction.apply( value );
	}

	protected void setActivity( ButtonUpdatable activity )
	{

	}

}
