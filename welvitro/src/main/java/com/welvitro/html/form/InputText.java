/*
 * Single-line text or password input. validateImpl optionally trims and stores the value, then
 * checks the maximum length, then the minimum length, then an optional validator. printFormElement
 * shows the submitted value or the default, as an escaped div when read-only and as an input tag
 * otherwise. Password and auth-token values are partly masked by calculateHiddenValueIfNeed before
 * encoding. getWidth falls back from an explicit width to the form default, then to 40.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public class InputText extends InputBase
{

	protected boolean trimDuringValidate()
	{
		return trimInput;
	}

	@Override
	public String validateImpl()
	{
		String data = getValue();

		// A null value passes every check, including a positive minimum length.
		if ( data == null )
			return null;

		// trim the guy
		if ( trimDuringValidate() )
			{
				data = data.trim();
				// The trimmed text is written back so the validator and later rendering both see
				// it.
				setValue( data );
			}

		// Example: with the default maximum of 64, a 65-character value returns this message, and
		// 64 characters pass.
		if ( data.length() > getMaxLength() )
			return "must be fewer than " + getMaxLength() + " characters; you supplied " + data.length() + ".";

		if ( data.length() < getMinLength() )
			{
				// A minimum of 1 gets the blank-field message rather than the character count.
				if ( getMinLength() == 1 )
					return "cannot be left blank.";

				return "must be at least " + getMinLength() + " characters; you supplied " + data.length() + ".";
			}

		if ( validator != null )
			{
				// getValue here equals data, because any trimming has already been stored.
				String result = validator.validate( getValue() );
				if ( result != null )
					return result;
			}

		return null;
	}

	public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
	{
		String value = getValue();

		if ( value == null )
			value = getDefaultValue();

		if ( isReadOnly() )
			{
				if ( value != null )
					{

						out.print( "<div class=PromptTableText>" );

						// Read-only text goes through the same masking and HTML encoding as the
						// editable value.
						final String html = calculateHiddenValueIfNeed( value );

						out.print( html );

						out.println( "</div>" );
					}
			}
		else
			{
				out.print( "<input class=\"PlainText x-form-text x-form-field\" type=\"" );
				if ( isPassword() )
					out.print( "password" );
				else
					out.print( "text" );
				// The type value's closing quote is written by whichever of this print or the next
				// runs first, which is why both begin with a quote.
				if ( getPlaceholder().length() > 0 )
					out.print( "\" placeholder=\"" + getPlaceholder() );
				// The size attribute comes from the browser's column count for getWidth, and
				// maxlength mirrors the server-side limit.
				out.print( "\" name=\"" + getName() + "\" id=\"" + getName() + "\" size=" + out.getBrowser().getColumnsForTextInput( getWidth() ) + " maxlength=" + getMaxLength() );

				if ( value != null )
					{
						out.print( " value=\"" + calculateHiddenValueIfNeed( value ) + "\"" );
					}
				if ( isReadOnly() )
					{
						out.print( " disabled=true readonly=true" );
					}
				if ( getOnClick().length() > 0 )
					out.print( " onClick=\"" + HtmlWriter.quotedEncode( getOnClick() ) + "\"" );
				if ( getOnChange().length() > 0 )
					out.print( " onChange=\"" + HtmlWriter.quotedEncode( getOnChange() ) + "\"" );
				if ( getOnFocus().length() > 0 )
					out.print( " onFocus=\"" + HtmlWriter.quotedEncode( getOnFocus() ) + "\"" );
				if ( StringUtils.isNotBlank( getStyle() ) )
					out.print( " style=\"" + getStyle() + "\"" );
				out.print( " />" );

				if ( StringUtils.isNotBlank( getUnits() ) )
					out.print( " " + getUnits() );

				if ( getGeneralDefaultValue() != null )
					{
						out.print( "&nbsp;&nbsp;(default:&nbsp;" + StringUtils.replace( ESAPI.encoder().encodeForHTML( getGeneralDefaultValue() ), " ", "&nbsp;" ) + ")" );
					}
			}
	}

	private String calculateHiddenValueIfNeed( String textValue )
	{
		// Masking needs both indices non-negative, and setting either to a negative value turns it
		// off. Example: "secret12" with the default indices 2 and 2 passes (2, 6) to
		// calculateHiddenText.
		if ( ( isPassword() || isAuthToken ) && firstHiddenCharIndex >= 0 && lastHiddenCharIndex >= 0 )
			{
				textValue = ValidateBeanHtmlUtils.calculateHiddenText( textValue, firstHiddenCharIndex, textValue.length() - lastHiddenCharIndex );
			}
		return ESAPI.encoder().encodeForHTML( textValue );
	}

	public void printValidationJavascript( HtmlWriter out ) throws IOException
	{
		final String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
		final String quotedTitle = "\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"";

		// Any positive minimum length adds the browser non-empty check, though only a minimum of 1
		// is fully mirrored by it.
		if ( getMinLength() > 0 )
			{
				out.println( "if ( validateTextFieldNonEmpty( form, " + quotedName + ", " + quotedTitle + " ) ) return false;" );
			}

		super.printValidationJavascript( out );
	}

	public InputText()
	{
	}

	private boolean trimInput = true;

	private boolean password = false;

	private boolean isAuthToken = false;

	private int width = -1;

	private int maxLength = DEFAULT_MAX_LENGTH;

	private int minLength = 0;

	public final int getMinLength()
	{
		return minLength;
	}

	public final void setMinLength( int minLength )
	{
		this.minLength = minLength;
	}

	public final int getMaxLength()
	{
		return maxLength;
	}

	public final void setMaxLength( int maxLength )
	{
		this.maxLength = maxLength;
	}

	public final int getWidth()
	{
	// -1 marks an unset width. Example: no explicit width and a form default of -1 gives 40.
	if (width != -1)
			return width;
		if (getForm().getDefaultInputWidth() > -1)
			return getForm().getDefaultInputWidth();

		return DEFAULT_WIDTH;
	}

	public final void setWidth( int width )
	{
		this.width = width;
	}

	public final boolean isPassword()
	{
		return password;
	}

	public final void setPassword( boolean password )
	{
		this.password = password;
	}

	public final boolean getTrimInput( boolean trimInput )
	{
		return this.trimInput;
	}

	public final void setTrimInput( boolean trimInput )
	{
		this.trimInput = trimInput;
	}

	private IInputValidator validator;

	public final void setValidator(IInputValidator validator)
	{
		this.validator = validator;
	}
	
	private String units = null;

	private String style = null;

	/**
	 * Both hidden indices default to 2, so masking is on for password and auth-token fields unless
	 * changed.
	 */
	private int firstHiddenCharIndex = 2;

	private int lastHiddenCharIndex = 2;
	
	public static final String CSS_CLASSES = "PlainText x-form-text x-form-field";

	private static final int DEFAULT_MAX_LENGTH = 64;

	private static final int DEFAULT_WIDTH = 40;
	
	public String getUnits()
	{
		return units;
	}

	public void setUnits( String units )
	{
		this.units = units;
	}

	public String getStyle()
	{
		return style;
	}

	public void setStyle( String style )
	{
		this.style = style;
	}
	
	public void setFirstHiddenCharIndex( int firstHideCharIndex )
	{
		this.firstHiddenCharIndex = firstHideCharIndex;
	}

	public void setLastHiddenCharIndex( int lastHideCharIndex )
	{
		this.lastHiddenCharIndex = lastHideCharIndex;
	}
	
	public void setAuthToken( boolean isAuthToken )
	{
		this.isAuthToken = isAuthToken;
	}
	
	private String placeholder = "";
	
	public final String getPlaceholder()
	{
		return placeholder;
	}

	public final void setPlaceholder( String placeholder )
	{
		this.placeholder = placeholder;
	}
	
}
