package com.welvitro.html;

import com.welvitro.html.table.IDataColumn;
import com.welvitro.io.IWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

/**
 * Wraps an output writer, giving it the convenience functions required to more
 * easily write out some HTML tags in a way that is conformant to the current
 * browser.
 */
public class HtmlWriter implements IWriter
{
	/**
	 * browser may be null; anything calling getBrowser must allow for that.
	 */
	public HtmlWriter(Writer inner, Browser browser)
	{
		this.inner = inner;
		this.browser = browser;
	}

	public Writer getWriter()
	{
		return this.inner;
	}

	// the browser we are writing to - may be null if noone specified
	public Browser getBrowser()
	{
		return this.browser;
	}

	// stream-like operations
	public HtmlWriter print( String s ) throws IOException
	{
		this.inner.write( s );
		return this;
	}

	public HtmlWriter println( String s ) throws IOException
	{
		this.inner.write( s );
		return this.println();
	}

	public HtmlWriter println() throws IOException
	{
		// All println variants end lines with CRLF.
		this.inner.write( "\r\n" );
		return this;
	}

	/**
	 * Returns IWriter, so chaining after this call loses the HtmlWriter methods.
	 */
	public IWriter print(String s, int start, int count) throws IOException
	{
		this.inner.write(s, start, count);
		return this;
	}
	
	// stream-like operations with direct encoding:
	public HtmlWriter printEncodedHtml( String encodable ) throws IOException
	{
		return this.print(ESAPI.encoder().encodeForHTML(encodable));
	}

	// convenience wrapper around IHtmlObject.emit()
	public HtmlWriter print( IHtmlObject obj ) throws IOException
	{
		obj.emit(this);
		return this;
	}

	public HtmlWriter printStackTrace(Exception ex) throws IOException
	{
		this.print("<pre>");
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		this.print(sw.toString());
		return this.print("</pre>");
	}
	
	/**
	 * Only attribute values are XML-escaped; tag, keys and content are written raw. Attribute
	 * order follows map iteration, which Properties doesn't define.
	 */
	public HtmlWriter printXml(String tag, Map attributes, String content) throws IOException
	{
		this.print("<" + tag);
		if(attributes != null)
		{
			Iterator iter = attributes.entrySet().iterator();
			while( iter.hasNext() )
			{
				Map.Entry attr = ( Map.Entry ) iter.next();
				this.print(" " + attr.getKey() + "=\"" + StringEscapeUtils.escapeXml(attr.getValue().toString()) + "\"");
			}
		}
		
		// Null or empty content gives "<tag />" instead of an open/close pair.
		if( (content != null) && (content.length() > 0) )
			this.print(">" + content + "</" + tag + ">" );
		else
			this.print(" />" );
		return this;
		
	}
	public HtmlWriter printXml(String tag, Object data, IDataColumn mapper) throws IOException
	{
		Properties attributes = new Properties();
		// getXmlContent runs before printXml and fills attributes, so they are ready when printed.
		return this.printXml(tag, attributes, mapper.getXmlContent(data, attributes));
	}

	public void flush() throws IOException
	{
		this.inner.flush();
	}

	public HtmlWriter printJavaScriptStart() throws IOException
	{
		return this.println( "<script type=\"text/javascript\">" );
	}

	public HtmlWriter printJavaScriptEnd() throws IOException
	{
		return this.println( "</script>" );
	}

	public HtmlWriter printJavaScriptExternal( String URL ) throws IOException
	{
		return this.println( "<script type=\"text/javascript\" src=\"" + URL + "\"></script>" );
	}

	public HtmlWriter printCssExternal( String cssUrl ) throws IOException
	{
		return this.println( "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssUrl + "\">" );
	}

	// string encoding helpers:
	public static String xmlEncode(String text)
	{
		return StringEscapeUtils.escapeXml(text);
	}

	public static String urlEncode( String text )
	{
		try
		{
			// Form encoding: "a b&c" becomes "a+b%26c". A null text throws before encoding. The
			// catch is reached only if the charset is unsupported.
			return URLEncoder.encode( text.toString(), "utf8" );
		}
		catch( UnsupportedEncodingException uee )
		{
			// Something that should never happen shows a debugging string
			return "unexpected+error";
		}
	}

	// An SGML entity we might use for a "soft-return"
	public static final String SGML_ZERO_WIDTH_SPACE = "&#x200B;";

	/**
	 * Removes everything from '<' to the next '>': "a<b>c</b>" gives "ac". A '<' with no '>' after
	 * it stays, e.g. "1 < 2".
	 */
	public static String stripTags(String markup)
	{
		if (markup == null)
			return null;
		if (markup.indexOf('<') < 0)
			return markup;
		return PATTERN_HTML_TAG.matcher(markup).replaceAll("");
	}

	// matches an opening or closing markup tag
	private static final Pattern PATTERN_HTML_TAG = Pattern.compile("</?[^>]+>");

	private Writer inner;
	private Browser browser;
	
	/**
	 * Encode a string in a javascript safe manner. This does not run it
	 * through a URL encoding.
	 * @param in - the string to encode
	 * @return the escaped string suitable for embedded in "quotes"
	 */
	public static String quotedEncode(String in)
	{
		if (in == null)
			return "";

		// Escape backslashes, tabs, line breaks and double quotes
		in = StringUtils.replace(in, "\\", "\\\\");
		in = StringUtils.replace(in, "\t", "\\t");
		in = StringUtils.replace(in, "\n", "\\n");
		in = StringUtils.replace(in, "\r", "\\r");
		in = StringUtils.replace(in, "\"", "\\\"");
		return in;
	}

}
