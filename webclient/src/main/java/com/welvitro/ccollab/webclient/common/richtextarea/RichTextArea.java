/*
 * Wraps GWT's iframe-based rich text area with a formatting toolbar and a style picker, and
 * exposes its content as sanitized SafeHtml through HasValue. The UiBinder template supplies the
 * toolbar buttons, the style list and the inner area; the constructor then wires handlers, fills
 * the style list and adds CSS class names. Once the iframe finishes initializing, its body is
 * styled and stored, and from then on key-up and value-change events resize the area to fit its
 * content. Clicks and key-ups sync the toggle buttons with the formatter's state, while toolbar
 * and style choices apply formatting through that same formatter.
 */
package com.welvitro.ccollab.webclient.common.richtextarea;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Constants;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.themes.WebUIActiveTheme;
import com.welvitro.ccollab.gwt.safehtml.ExtendedHtmlSanitizer;
import com.welvitro.ccollab.webclient.common.ToolButton;
import com.welvitro.ccollab.webclient.common.ToolToggleButton;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.shortcut.KeyShortCutType;
import com.welvitro.ccollab.webclient.shortcut.KeyShortCuts;

import java.util.Arrays;

public class RichTextArea extends Composite implements HasValue<SafeHtml>, HasEnabled, HasFocusHandlers
{
	/**
	 * One shared handler for clicks and key-ups inside the area, both of which can move the caret
	 * into text with different formatting.
	 */
	private class EventHandler implements ClickHandler, KeyUpHandler
	{
		@Override
		public void onClick( ClickEvent event )
		{
			updateStatus();
		}

		@Override
		public void onKeyUp( KeyUpEvent event )
		{
			updateStatus();
		}

	}

	/**
	 * GWT Constants interface with one label method per toolbar action.
	 */
	public interface Strings extends Constants
	{
		String ol();

		String ul();

		String bold();

		String italic();

		String underline();

		String subscript();

		String superscript();

		String strikeThrough();
	}

	interface RichTextAreaUiBinder extends UiBinder<Widget, RichTextArea>
	{
	}

	private static final String COLLAB_RICH_TEXT_TOLLBAR_STYLE_NAME = "collab-RichTextToolbar";

	private static final String COLLAB_RICH_TEXT_AREA_STYLE_NAME = "collab-RichTextArea";

	/**
	 * Pixel gap between the body's offset and client heights that must be exceeded before the area
	 * is resized; smaller gaps leave the height unchanged.
	 */
	private static final int minDifferenceToIncreaseTexBoxHeight = 20;

	private static RichTextAreaUiBinder uiBinder = GWT.create( RichTextAreaUiBinder.class );

	@UiField
	HTMLPanel toolbar;
	@UiField
	ToolToggleButton bold;
	@UiField
	ToolToggleButton italic;
	@UiField
	ToolToggleButton underline;
	@UiField
	ToolButton ol;
	@UiField
	ToolButton ul;
	@UiField
	ToolToggleButton subscript;
	@UiField
	ToolToggleButton superscript;
	@UiField
	ToolToggleButton strikethrough;

	@UiField
	StyleListBox<RichTextStyle> styleListBox;

	@UiField
	com.google.gwt.user.client.ui.RichTextArea richTextArea;

	private com.google.gwt.user.client.ui.RichTextArea.Formatter formatter;
	/**
	 * Body of the iframe document; null until the initialize event fires, so every use of it
	 * checks for null first.
	 */
	private BodyElement richTextAreaBody;

	private EventHandler handler = new EventHandler();

	public RichTextArea()
	{
		// Binding must come first because the init steps below read the @UiField widgets it fills
		// in.
		initWidget( uiBinder.createAndBindUi( this ) );
		initRichTextArea();
		initStyleListBox();
		initCSSStyles();
	}

	private void initRichTextArea()
	{
		formatter = richTextArea.getFormatter();
		// without a formatter the toolbar cannot work, so it is hidden
		if( formatter != null )
		{
			richTextArea.addClickHandler( handler );
			richTextArea.addKeyUpHandler( handler );
		}
		else
		{
			toolbar.setVisible( false );
		}
		// The iframe's document is only usable after this event, so body styling and the first
		// height adjustment wait for it.
		richTextArea.addInitializeHandler( ( e ) ->
		{
			// initialization was completed
			IFrameElement iframe = IFrameElement.as( richTextArea.getElement() );
			iframe.addClassName( "richTextArea_IFrame" );
			Document document = iframe.getContentDocument();
			richTextAreaBody = document.getBody();
			richTextAreaBody.setId( "richTextAreaBody" );
			Style style = richTextAreaBody.getStyle();
			// hide scrolls in text area body
			style.setProperty( "overflow", "hidden" );
			style.setProperty( "overflowWrap", "break-word" );
			// set body style
			style.setProperty( "color", WebUIActiveTheme.Control.getTextColor() );

			// adjust height
			adjustRichTextAreaHeight();
			setTextChangeHandler( richTextArea.getElement() );
			// Passing false selects the default style without firing a value change, so
			// onValueChange applies no formatting here.
			styleListBox.setValue( RichTextStyle.PARAGRAPH, false ); // default style
		} );
		// Every key-up fires a value change, which in turn runs adjustRichTextAreaHeight through
		// the handler registered below.
		richTextArea.addKeyUpHandler( ( e ) -> fireValueChangedEvent() );
		richTextArea.addKeyDownHandler( ( e ) -> this.focusBackToParentForShortCuts( e ) );
		// Re-fires focus events on the root panel so handlers registered there also see the editor
		// gaining focus.
		richTextArea.addFocusHandler( ( e ) -> RootPanel.get().fireEvent( e ) );
		addValueChangeHandler( ( e ) -> adjustRichTextAreaHeight() );
	}

	/**
	 * Resizes the inner area to the body's content, keeping scroll positions via preserveScroll.
	 * Empty sanitized content resets the height to the theme's default body font size; otherwise
	 * the height changes only when offset and client heights differ by more than 20 px, e.g. 150
	 * vs 120 gives 30 and resizes, while 130 vs 120 gives 10 and leaves it alone.
	 */
	private void adjustRichTextAreaHeight()
	{
		if( richTextAreaBody != null )
		{
			WebClientUtils.preserveScroll( () ->
			{
				int offsetHeight = richTextAreaBody.getOffsetHeight();
				int clientHeight = richTextAreaBody.getClientHeight();
				int currDifference = offsetHeight - clientHeight;
				if( this.getValue().asString().length() == 0 )
				{
					// current height for empty rich text
					richTextArea.setHeight( WebUIActiveTheme.getScaledBodyFontSizeByDefault() );
				}
				else if( Math.abs( currDifference ) > minDifferenceToIncreaseTexBoxHeight )
				{
					// update it only when the difference exceeds the threshold
					int height = WebClientUtils.getElementFullHeight( richTextAreaBody );
					richTextArea.setHeight( height + "px" );
				}
			}, richTextAreaBody );
		}

	}
	/**
	 * Sets the element's onkeyup property to call adjustRichTextAreaHeight, replacing any handler
	 * assigned the same way; a null element is left untouched.
	 */
	private native void setTextChangeHandler( Element element ) /*-{
																var self = this;

																function textChangeHandler () {
																self.@com.welvitro.ccollab.webclient.common.richtextarea.RichTextArea::adjustRichTextAreaHeight()
																												(); }
																if( element ){

																element.onkeyup = textChangeHandler;

																}
																}-*/;

	/**
	 * One handler serves all toolbar buttons and picks the formatter action by comparing the event
	 * source with each button field.
	 */
	@UiHandler( { "bold", "italic", "underline", "ol", "ul", "subscript", "superscript", "strikethrough" } )
	void onClick( ClickEvent event )
	{
		Widget sender = ( Widget )event.getSource();
		if( sender == bold )
		{
			formatter.toggleBold();
		}
		else if( sender == italic )
		{
			formatter.toggleItalic();
		}
		else if( sender == underline )
		{
			formatter.toggleUnderline();
		}
		else if( sender == subscript )
		{
			formatter.toggleSubscript();
		}
		else if( sender == superscript )
		{
			formatter.toggleSuperscript();
		}
		else if( sender == strikethrough )
		{
			formatter.toggleStrikethrough();
		}
		else if( sender == ol )
		{
			formatter.insertOrderedList();
		}
		else if( sender == ul )
		{
			formatter.insertUnorderedList();
		}
	}

	private void initStyleListBox()
	{
		//for the selected value in the listbox
		styleListBox.setBoxRenderer( new AbstractSafeHtmlRenderer<RichTextStyle>()
		{
			@Override
			public SafeHtml render( RichTextStyle style )
			{
				// A null selection shows the placeholder "Style" in the closed box.
				return SafeHtmlUtils.fromString( style == null ? "Style" : style.getName() );
			}
		} );
		//for the list of values
		styleListBox.setListRenderer( new AbstractSafeHtmlRenderer<RichTextStyle>()
		{
			@Override
			public SafeHtml render( RichTextStyle style )
			{
				// Each list entry previews its own font face, size and boldness.
				return style.toSafeHtml();
			}
		} );
		// Offers every RichTextStyle constant, in declaration order.
		styleListBox.setAcceptableValues( Arrays.asList( RichTextStyle.values() ) );
	}

	@UiHandler( "styleListBox" )
	void onValueChange( ValueChangeEvent<RichTextStyle> event )
	{
		// toggle an ordered list on and off before applying the style
		formatter.insertOrderedList();
		formatter.insertOrderedList();
		RichTextStyle richTextStyle = styleListBox.getValue();
		if( richTextStyle != null )
		{
			formatter.setFontName( richTextStyle.getFontName() );
			formatter.setFontSize( richTextStyle.getFontSize() );
			// Bold is a toggle, so it is flipped only when the selection's current boldness
			// differs from the style's; the button is then synced to match.
			if( richTextStyle.isBold() != formatter.isBold() )
				formatter.toggleBold();
			bold.setDown( richTextStyle.isBold() );
		}
	}

	private void initCSSStyles()
	{
		this.addStyleName( RichTextArea.COLLAB_RICH_TEXT_AREA_STYLE_NAME );
		toolbar.addStyleName( RichTextArea.COLLAB_RICH_TEXT_TOLLBAR_STYLE_NAME );
	}

	/**
	 * Mirrors the formatter's state at the caret onto the toggle buttons; the list buttons are
	 * plain buttons and are not updated.
	 */
	private void updateStatus()
	{
		if( formatter != null )
		{
			bold.setDown( formatter.isBold() );
			italic.setDown( formatter.isItalic() );
			underline.setDown( formatter.isUnderlined() );
			subscript.setDown( formatter.isSubscript() );
			superscript.setDown( formatter.isSuperscript() );
			strikethrough.setDown( formatter.isStrikethrough() );
		}
	}

	/**
	 * Before initialization only the outer widget is focused, because the iframe body is not yet
	 * available.
	 */
	public void setFocus( boolean focused )
	{
		richTextArea.setFocus( focused );
		if( richTextAreaBody != null )
		{
			// also focus or blur the body inside the iframe
			if( focused )
			{
				richTextAreaBody.focus();
			}
			else
			{
				richTextAreaBody.blur();
			}
		}
	}

	/**
	 * Focuses first, then moves the caret to the end by calling setCursorToTail on the area's
	 * element.
	 */
	public void focusTail()
	{
		setFocus( true );
		setCursorToTail( richTextArea.getElement() );
	}

	@Override
	public HandlerRegistration addFocusHandler( FocusHandler handler )
	{
		return richTextArea.addFocusHandler( handler );
	}

	@Override
	public boolean isEnabled()
	{
		return richTextArea.isEnabled();
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		// Disabling also hides the toolbar, so no formatting can be applied while the area is
		// read-only.
		toolbar.setVisible( enabled );
		richTextArea.setEnabled( enabled );
	}

	@Override
	public void onDetach()
	{
		// detach only while the iframe still has a content window
		String contentWindow = richTextArea.getElement().getPropertyString( "contentWindow" );
		if( contentWindow != null )
		{
			super.onDetach();
		}
	}

	@Override
	public HandlerRegistration addValueChangeHandler( ValueChangeHandler<SafeHtml> handler )
	{
		// Handlers are registered on this composite, so they hear the events fired by
		// fireValueChangedEvent here.
		return addHandler( handler, ValueChangeEvent.getType() );
	}

	private void fireValueChangedEvent()
	{
		// The event carries the sanitized HTML from getValue, not the raw iframe content.
		ValueChangeEvent.fire( this, getValue() );
	}

	enum RichTextStyle
	{
		/**
		 * Font sizes are GWT FontSize constants; their getNumber values fill the size attribute of
		 * the preview template.
		 */
		HEADER1( "Header 1", "Arial", com.google.gwt.user.client.ui.RichTextArea.FontSize.LARGE, true ), HEADER2( "Header 2", "Arial", com.google.gwt.user.client.ui.RichTextArea.FontSize.MEDIUM, true ), PARAGRAPH( "Paragraph", "Arial", com.google.gwt.user.client.ui.RichTextArea.FontSize.SMALL, false ), MONOSPACE(
				"Preformatted (Monospace)", "Courier New", com.google.gwt.user.client.ui.RichTextArea.FontSize.SMALL, false );

		private static final RichTextStyleTemplate TEMPLATE = GWT.create( RichTextStyleTemplate.class );

		private String name;
		private String fontName;
		private com.google.gwt.user.client.ui.RichTextArea.FontSize fontSize;
		private boolean isBold;

		RichTextStyle(
				String name, String fontName, com.google.gwt.user.client.ui.RichTextArea.FontSize fontSize, boolean isBold )
		{
			this.name = name;
			this.fontName = fontName;
			this.fontSize = fontSize;
			this.isBold = isBold;
		}

		public String getName()
		{
			return name;
		}

		public String getFontName()
		{
			return fontName;
		}

		public com.google.gwt.user.client.ui.RichTextArea.FontSize getFontSize()
		{
			return fontSize;
		}

		public boolean isBold()
		{
			return isBold;
		}

		/**
		 * Bold styles render through the bold header template and the others through the plain
		 * paragraph template; both show the display name in the style's own font.
		 */
		public SafeHtml toSafeHtml()
		{
			if( isBold() )
			{
				return TEMPLATE.headerStyle( getFontName(), getFontSize().getNumber(), getName() );
			}
			else
			{
				return TEMPLATE.paragraphStyle( getFontName(), getFontSize().getNumber(), getName() );
			}
		}
	}

	/**
	 * Arguments passed into these templates are HTML-escaped by SafeHtmlTemplates before
	 * insertion.
	 */
	interface RichTextStyleTemplate extends SafeHtmlTemplates
	{
		@Template( "<span><font face='{0}' size='{1}'><b>{2}</b></font></span>" )
		SafeHtml headerStyle( String fontFace, int fontSize, String text );

		@Template( "<span><font face='{0}' size='{1}'>{2}</font></span>" )
		SafeHtml paragraphStyle( String fontFace, int fontSize, String text );
	}

	@SuppressWarnings( "unused" )
	private void focusBackToParentForShortCuts( KeyDownEvent event )
	{
		// Any recognized shortcut blurs whatever element is active, so focus leaves the editor;
		// other keys pass through untouched.
		KeyShortCutType keyShortCutType = KeyShortCuts.getPressedShortCutType( event.getNativeEvent() );

		if( keyShortCutType != null )
		{
			blurRichTextForDiffViewer();
		}
	}
	/**
	 * Blurs the main document's active element only when it exists and has a blur method.
	 */
	private native void blurRichTextForDiffViewer() /*-{
														if( $doc && $doc.activeElement && $doc.activeElement.blur ) {
														$doc.activeElement.blur();
														}
														}-*/;

	/**
	 * Moves the caret to the end through selectionStart and selectionEnd, or through a text range
	 * where only createTextRange exists; an element with neither is left as it is.
	 */
	public static native void setCursorToTail( Element element ) /*-{
																if( typeof element.selectionStart == "number" ) {
																element.selectionStart = element.selectionEnd = element.value.length;
																}
																else if( typeof element.createTextRange != "undefined" ) {
																// Explorer cases
																element.blur();
																element.focus();
																var range = element.createTextRange();
																range.collapse( false );
																range.select();
																}
																}-*/;

	@Override
	public SafeHtml getValue()
	{
		// The raw iframe HTML is sanitized on every read, so callers receive the filtered markup.
		return ExtendedHtmlSanitizer.sanitizeHtml( richTextArea.getHTML() );
	}

	@Override
	public void setValue( SafeHtml value )
	{
		setValue( value, false );
	}

	@Override
	public void setValue( SafeHtml value, boolean fireEvents )
	{
		// The content is always replaced; listeners, including the height adjustment, run only
		// when fireEvents is true.
		richTextArea.setHTML( value );
		if( fireEvents )
		{
			fireValueChangedEvent();
		}
	}

}
