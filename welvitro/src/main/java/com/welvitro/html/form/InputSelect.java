/*
 * Renders a drop-down form control and checks the key the user picked. printFormElement chooses
 * the item to mark selected from the submitted value, then the default item, then a default
 * matched by display name. In read-only mode it prints only that item's escaped display name.
 * Otherwise it writes a select tag with an optional null item, the options, a default-value hint
 * and an optional explain link whose alert lists every item's help text. validateImpl and
 * printValidationJavascript share the valueRequired flag, so the server-side and browser-side
 * checks agree on whether an empty choice is allowed.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Represents a select box 
 */
public class InputSelect<I extends IDropDownItem> extends AbstractInputItems<I>
{

	/**
	 * Useful constant for the null item display name
	 */
	public static final String NULL_ITEM_DISPLAY_NAME_SELECT = "--Select--";

	public InputSelect()
	{
		super();
		// Every instance starts with the select prompt as its null item label; callers can
		// override it afterwards.
		setNullItemDisplayName( NULL_ITEM_DISPLAY_NAME_SELECT );
	}

	/**
	 * Writes the current item's display name, not its key, under "value". The attributes are left
	 * untouched when no item matches the value.
	 */
	public void applyXmlAttributes( Properties attributes )
	{
		final IDropDownItem selectedItem = getValueItem();

		if ( selectedItem != null )
			{
				attributes.setProperty( "value", getDisplayName( selectedItem ) );
			}
	}

	@Override
	public String validateImpl()
	{
		final String key = getValue();
		// StringUtils.isEmpty treats null and "" alike. This branch returns before
		// super.validateImpl, so an empty optional select skips both the superclass checks and the
		// validator.
		if ( StringUtils.isEmpty( key ) )
			{
				// if we are required to have something, make sure the value
				// isn't null
				if ( isValueRequired() )
					return "you must select something from the drop-down box";

				return null;
			}

		// The superclass check runs before the custom validator, and the first non-null message is
		// returned.
		final String problem = super.validateImpl();
		if ( problem != null )
			return problem;

		if ( validator != null )
			{
				final String result = validator.validate( getValue() );
				if ( result != null )
					return result;
			}

		return null;
	}

	private IInputValidator validator;

	public final void setValidator(IInputValidator validator)
	{
		this.validator = validator;
	}

	@Override
	public void printValidationJavascript( HtmlWriter out ) throws IOException
	{
		if ( isValueRequired() )
			{
				// The check is only emitted when index 0 is a placeholder, either an empty-valued
				// first item or the null item printed ahead of the options. Example: items
				// beginning with ("", "--Select--") and valueRequired true produce the line.
				if ( getItem( 0 ) != null && ( getItem( 0 ).getValue().length() == 0 || includesNullItem() ) )
					{
						final String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
						// The title is wrapped in backslash-escaped quotes because it sits inside
						// the double-quoted JavaScript message literal built on the next line.
						final String quotedTitle = "\\\"" + HtmlWriter.quotedEncode( getTitle() ) + "\\\"";
						out.println( "if ( validateSelectNotIndex( form, " + quotedName + ", 0, \"Must select something for " + quotedTitle + ".\" ) ) return false;" );
					}
			}

		super.printValidationJavascript( out );
	}

	@Override
	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		I selected = null;
		if ( selected == null )
			selected = getValueItem();

		// Fallback order is submitted value, then default item, then a lookup of the default value
		// string by display name.
		if ( selected == null )
			selected = getDefaultValueItem();

		// The default value string is matched against display names here, not against keys.
		if ( selected == null && StringUtils.isNotEmpty( getDefaultValue() ) )
			selected = getItemByDisplayName( getDefaultValue() );

		if ( isReadOnly() )
			{
				// Read-only mode prints nothing when none of the three lookups finds an item.
				if ( selected != null )
					{
						out.print( "<div class=\"PromptTableText\">" );
						out.print( ESAPI.encoder().encodeForHTML( getDisplayName( selected ) ) );
						out.println( "</div>" );
					}
			}
		else
			{
                final List<I> items = getItems();
                out.print( "<select class=\"PlainText x-form-select-one\" name=\"" + getName() + "\" id=\"" + getName() + "\"" );
				if ( getOnClick().length() > 0 )
					out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );

				if ( getOnChange().length() > 0 )
					out.print( " onChange=\"" + HtmlWriter.quotedEncode( getOnChange() ) + "\"" );

				if ( getOnFocus().length() > 0 )
					out.print( " onFocus=\"" + HtmlWriter.quotedEncode( getOnFocus() ) + "\"" );

				// The size counts only getItems(), so an included null item falls outside the
				// visible rows.
				if ( isExpanded() )
					out.print( " size=\"" + items.size() + "\"" );

				// getSelectStyle is a subclass hook. The base returns null, which leaves out the
				// style attribute.
				if ( getSelectStyle( out ) != null )
					out.print( " style=\"" + getSelectStyle( out ) + "\"" );

				if ( isDisabled() )
					out.print( " disabled=\"true\"" );

				out.println( ">" );

				// The null item is printed first and never marked selected, so the browser shows
				// it when no option carries the selected flag.
				if ( includesNullItem() )
					printItem( out, getNullItem(), false );

				printItems( out, selected );
				
				out.print( "</select>" );
				if ( getGeneralDefaultValue() != null )
					{
						// Spaces are replaced after HTML encoding so the hint stays on one line.
						out.print( "&nbsp;&nbsp;(default:&nbsp;" + StringUtils.replace( ESAPI.encoder().encodeForHTML( getGeneralDefaultValue() ), " ", "&nbsp;" ) + ")" );
					}

				if ( getShowExplain() )
					{
						// append all the help text
						final StringBuilder explaination = new StringBuilder();
						for( final I item : items )
							{
								// Blank help text is shown as "(no description)". Each entry is an
								// upper-cased name line, the text, and a blank line, separated by
								// CRLF.
								final String helpText = StringUtils.isBlank( item.getHelpText() )? "(no description)" : item.getHelpText();
								explaination.append( getDisplayName( item ).toUpperCase() + ":\r\n" );
								explaination.append( helpText + "\r\n" );
								explaination.append( "\r\n" );
							}

						// The GUID suffix gives each select its own function name when several
						// explain links share a page.
						final String explainFunctionName = "explain" + Hashing.getGuid();

						out.println( "<br><a class=\"explainHyperlink gridHyperlink\" href=\"javascript:" + explainFunctionName + "();\" title=\"Explain what each of these items means\">[Explain]</a>" );

						out.printJavaScriptStart();
						out.println( "function " + explainFunctionName + "() {" );
						out.println( "alert(" + "\"" + HtmlWriter.quotedEncode( explaination.toString() ) + "\"" + ");" );
						out.println( "}" );
						out.printJavaScriptEnd();
					}
			}
	}

	protected void printItems(final HtmlWriter out, final I selected) throws IOException
	{
		for( final I item : getItems() )
			{
				// This is an identity comparison: selected must be the same instance held in
				// getItems(), and an equal but distinct object is not marked.
				final boolean isSelected = ( selected != null && item == selected );
				printItem( out, item, isSelected );
			}
	}

	protected String getSelectStyle( HtmlWriter out )
	{
		return null;
	}

	protected void printItem( HtmlWriter out, IDropDownItem item, boolean selected ) throws IOException
	{
		// The option value and label are both HTML-encoded. Padding adds five non-breaking spaces
		// after the label.
		out.print( "<option value=\"" + ESAPI.encoder().encodeForHTML( item.getValue() ) + "\"" );
		if ( selected )
			out.print( " selected" );
		out.print( ">" );
		out.print( ESAPI.encoder().encodeForHTML( getDisplayName( item ) ) );

		if ( haveHorizontalPadding() )
			out.print( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );

		out.println( "</option>" );
	}

	@Override
	public String getOnChange()
	{
		// With submitOnChange set, "this.form.submit();" is appended to any handler from the
		// superclass, or used alone when that handler is null.
		final String onChange = super.getOnChange();
		if ( isSubmitOnChange() )
			{
				final String additional = "this.form.submit();";
				return ( onChange == null ? additional : onChange + additional );
			}
		else
			{
				return onChange;
			}
	}

	private boolean showExplain = false;

	private boolean expanded = false;

	/**
	 * This flag is also what makes validateImpl reject an empty key.
	 */
	private boolean valueRequired = true; // means item 0 must not have empty value

	private boolean horizontalPadding = true;

	private boolean submitOnChange = false;

	private boolean disabled = false;

	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled( boolean isDisabled )
	{
		disabled = isDisabled;
	}

	public boolean isSubmitOnChange()
	{
		return submitOnChange;
	}

	public void setSubmitOnChange( boolean submitOnChange )
	{
		this.submitOnChange = submitOnChange;
	}

	public final boolean haveHorizontalPadding()
	{
		return horizontalPadding;
	}

	public final void setHorizontalPadding( boolean horizontalPadding )
	{
		this.horizontalPadding = horizontalPadding;
	}

	public boolean isValueRequired()
	{
		return valueRequired;
	}

	public void setValueRequired( boolean valueRequired )
	{
		this.valueRequired = valueRequired;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded( boolean expanded )
	{
		this.expanded = expanded;
	}

	public final boolean getShowExplain()
	{
		return showExplain;
	}

	public final void setShowExplain( boolean showExplain )
	{
		this.showExplain = showExplain;
	}

}
