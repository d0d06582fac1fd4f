/*
 * Streams XML text straight to a TextOutput without building a tree. A start tag is left open so
 * attributes can be appended, and the next child, text, or end call closes it with '>' or ' />'.
 * Parallel arrays indexed by depth record each open element's name and whether it received child
 * elements, so the end calls know what to close and whether to indent first. Typed helpers skip
 * sentinel "unset" values, and the Cell writers emit N, U, F, E and V attributes. All text passes
 * through writeEscaped, driven by a static character flag table shared across instances.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.CharFlagTable;
import com.aspose.diagram.support.NumberFormatter;
import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.Stream;
import com.aspose.diagram.support.StreamTextOutput;
import com.aspose.diagram.support.StringBuilderOutput;
import com.aspose.diagram.support.TextOutput;
import com.aspose.diagram.support.DrawingColor;

public class XmlWriter
{
	/**
	 * Written as ' />' to self-close an element whose start tag is still open.
	 */
	private static char[] emptyEndChars = { ' ', '/', '>' };

	/**
	 * The '</' that begins every end tag; callers write the first two chars.
	 */
	private static char[] endTagChars = { '<', '/' };

	/**
	 * True between writing '<name' and its closing '>', the only window where attribute writers
	 * produce valid XML; they do not check this flag themselves.
	 */
	private boolean startTagOpen;

	/**
	 * Set for the parent slot when a child element starts, so in indent mode the parent's end tag
	 * goes on its own indented line; cleared when that end tag is written.
	 */
	private boolean[] hasContent;

	private boolean[] emptyFlags;

	/**
	 * Full, possibly prefixed, names of open elements by depth; with 256 slots, deeper nesting
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String[] tagStack;

	/**
	 * Count of open elements: start calls increment it and endElement/endEmptyElement decrement
	 * it, so every start needs exactly one matching end.
	 */
	private int depth;

	private TextOutput output;

	/**
	 * Value 1 enables a newline plus one indent char per depth level; any other value, including
	 * the initial 0, writes on one line.
	 */
	private int indentMode;

	/**
	 * 256 copies of the indent character; the first depth of them are written per line.
	 */
	private char[] indentChars;

	/**
	 * When true, escaping emits _xHHHH_ forms and keeps CR/LF literal inside attributes.
	 */
	private boolean xml11 = false;

	private char[] buffer;

	private int bufferSize;

	/**
	 * Static table with one entry per char value (65536), shared by all instances; an entry with
	 * bit 0x80 set means the char is copied unchanged.
	 */
	private static byte[] charFlags;

	/**
	 * Each constructor wraps its target in a TextOutput and then calls initialize, which must run
	 * before any write.
	 */
	public XmlWriter(Stream output, Encoding encoding) throws Exception
	{
		this.output = new StreamTextOutput(output, encoding);
		initialize();
	}

	public XmlWriter(StringBuilder output) throws Exception
	{
		this.output = new StringBuilderOutput(output);
		initialize();
	}

	// / <summary>
	// / Create a writer with the arguments.
	// / </summary>
	// / <param name="output">The output writer.</param>
	public XmlWriter(StreamTextOutput output) throws Exception
	{
		this.output = output;
		initialize();
	}

	/**
	 * The EMPTY color means unset, so no attribute is written.
	 */
	public void writeColorAttribute(String name, DrawingColor value) throws Exception
	{
		if (DrawingColor.sameColor(value, DrawingColor.EMPTY))
			return;
		writeOptionalStringAttribute(name, ColorConverter.formatColor(value));
	}

	/**
	 * Zero means unset and writes nothing; other values go through writeOptionalStringAttribute.
	 */
	public void writeBooleanAttribute(String name, int value) throws Exception
	{
		if (value == 0)
			return;
		writeOptionalStringAttribute(name, (value == 1) ? "0" : "1");
	}

	/**
	 * Integer.MIN_VALUE is the unset marker and produces no attribute.
	 */
	public void writeIntAttribute(String name, int value) throws Exception
	{
		if (value == Integer.MIN_VALUE)
			return;
		writeOptionalStringAttribute(name, NumberFormatter.format(value));
	}

	public void writeLongAttribute(String name, long value) throws Exception
	{
		if (value == Long.MIN_VALUE)
			return;
		writeOptionalStringAttribute(name, NumberFormatter.format(value));
	}

	/**
	 * -1.7976931348623157E308 equals -Double.MAX_VALUE and serves as the unset marker for doubles.
	 */
	public void writeDoubleAttribute(String name, double value)
			throws Exception
	{
		if (value == -1.7976931348623157E308)
			return;
		writeOptionalStringAttribute(name, ColorConverter.formatDouble(value));
	}

	public void writeDateAttribute(String name, DateTime value) throws Exception
	{
		if (DateTime.areEqual(value, DateTimeConstants.EMPTY))
			return;
		writeOptionalStringAttribute(name, ColorConverter.formatDateTime(value));
	}

	/**
	 * Always writes name='value' in single quotes, even when value is null, which gives name=''.
	 */
	public void writeStringAttribute(String name, String value)
			throws Exception
	{
		output.write(' ');
		output.write(name);
		output.write('=');
		output.write('\'');
		if (value != null)
			writeEscaped(value, true);
		output.write('\'');
	}

	/**
	 * Unlike writeStringAttribute, a null or empty value omits the attribute entirely.
	 */
	public void writeOptionalStringAttribute(String name, String value)
			throws Exception
	{
		if (value == null || value.length() == 0)
			return;
		output.write(' ');
		output.write(name);
		output.write('=');
		output.write('\'');
		if (value != null)
			writeEscaped(value, true);
		output.write('\'');
	}

	public void writeOptionalValueAttribute(String name, String valueStr,
			String value) throws Exception
	{
		if (value == null || value.length() == 0)
			return;
		output.write(' ');
		output.write(name);
		output.write('=');
		output.write('\'');
		if (value != null)
			writeEscaped(value, true);
		output.write('\'');
	}

	/**
	 * A null prefix writes the bare name, and a null name writes only the prefix; for example
	 * prefix xmlns with a null name gives xmlns='...'. The namespace argument is not written.
	 */
	public void writePrefixedAttribute(String prefix, String name,
			String namespace, String value) throws Exception
	{
		if (value == null || value.length() == 0)
			return;
		output.write(' ');
		if (prefix == null)
			output.write(name);
		else if (name == null)
			output.write(prefix);
		else
		{
			output.write(prefix);
			output.write(':');
			output.write(name);
		}
		output.write('=');
		output.write('\'');
		if (value != null)
			writeEscaped(value, true);
		output.write('\'');
	}

	/**
	 * Same naming rules as writePrefixedAttribute; with escapeValue false the value is written
	 * verbatim, so it must already be legal inside single quotes.
	 */
	public void writePrefixedAttributeRaw(String prefix, String name,
			String namespace, String value, boolean escapeValue) throws Exception
	{
		if (value == null || value.length() == 0)
			return;
		output.write(' ');
		if (prefix == null)
			output.write(name);
		else if (name == null)
			output.write(prefix);
		else
		{
			output.write(prefix);
			output.write(':');
			output.write(name);
		}
		output.write('=');
		output.write('\'');
		if (value != null)
		{
			if (escapeValue)
				writeEscaped(value, true);
			else
				output.write(value);
		}
		output.write('\'');
	}

	/**
	 * Closes a pending start tag, then in indent mode 1 breaks the line and indents by depth; at
	 * depth 0 nothing is written, so the root follows the declaration's own newline.
	 */
	private void beginContent(boolean isText) throws Exception
	{
		if (startTagOpen)
		{
			output.write('>');
			startTagOpen = false;
		}
		if (indentMode == 1)
		{
			if (depth > 0)
			{
				this.output.writeLine();
				this.output.write(this.indentChars, 0, depth);
			}
		}
	}

	/**
	 * Runs before an end tag; unlike beginContent it writes the newline even at depth 0, then
	 * indents.
	 */
	private void writeIndent(boolean isText) throws Exception
	{
		if (startTagOpen)
		{
			output.write('>');
			startTagOpen = false;
		}
		if (indentMode == 1)
		{
			this.output.writeLine();
			if (depth > 0)
				this.output.write(this.indentChars, 0, depth);
		}
	}

	/**
	 * Escapes text without the attribute-only rules. It does not set hasContent, so the parent's
	 * end tag follows the text directly with no line break.
	 */
	public void writeText(String value) throws Exception
	{
		if (value == null || value.length() == 0)
			return;
		if (startTagOpen)
		{
			output.write('>');
			startTagOpen = false;
		}
		writeEscaped(value, false);
	}

	/**
	 * Skips a null buffer; otherwise the bytes are formatted as text by
	 * ColorConverter.formatBytes.
	 */
	public void writeBinaryElement(String name, byte[] buffer)
			throws Exception
	{
		if (buffer == null)
			return;
		writeStringElement(name, ColorConverter.formatBytes(buffer));
	}

	/**
	 * Element variants use the same unset markers as the matching attribute writers.
	 */
	public void writeDoubleElement(String name, double value) throws Exception
	{
		if (value == -1.7976931348623157E308)
			return;
		writeStringElement(name, ColorConverter.formatDouble(value));
	}

	public void writeIntElement(String name, int value) throws Exception
	{
		if (value == Integer.MIN_VALUE)
			return;
		writeStringElement(name, NumberFormatter.format(value));
	}

	public void writeBooleanElement(String name, int value) throws Exception
	{
		if (value == 0)
			return;
		writeStringElement(name, (value == 1) ? "0" : "1");
	}

	public void writeStringElement(String localName, String value)
			throws Exception
	{
		writeElementWithValue(null, localName, null, value, true);
	}

	/**
	 * Writes a whole leaf element in one call without touching tagStack or depth, but marks the
	 * parent as having content so its end tag gets indented.
	 */
	public void writeElementWithValue(String prefix, String localName,
			String ns, String value, boolean escapeValue) throws Exception
	{
		beginContent(true);
		if (depth > 0)
			hasContent[depth - 1] = true;
		String fullName = localName;
		if (prefix != null)
			fullName = prefix + ":" + localName;
		output.write('<');
		output.write(fullName);
		// Null or empty values self-close: writeStringElement("A", "") writes <A />, while "x"
		// writes <A>x</A>.
		if (value == null || "".equals(value))
			output.write(emptyEndChars, 0, emptyEndChars.length);
		else
		{
			output.write('>');
			if (escapeValue)
				writeEscaped(value, false);
			else
				output.write(value);
			output.write(endTagChars, 0, 2);
			output.write(fullName);
			output.write('>');
		}
	}

	public void writeStartElement(String localName) throws Exception
	{
		startElementWithPrefix(null, localName, null);
	}

	public void writeStartElement(String localName, String ns)
			throws Exception
	{
		startElementWithPrefix(null, localName, ns);
	}

	/**
	 * Writes '<name' and leaves it open for attributes. The name is pushed so endElement can close
	 * it, and the ns argument is not written.
	 */
	public void startElementWithPrefix(String prefix, String localName,
			String ns) throws Exception
	{
		beginContent(true);
		output.write('<');
		String fullName = localName;
		if (prefix != null)
			fullName = prefix + ":" + localName;
		output.write(fullName);
		if (depth > 0)
			hasContent[depth - 1] = true;
		// Post-increment stores the name at the old depth: the root goes into slot 0 and depth
		// becomes 1.
		tagStack[depth++] = fullName;
		startTagOpen = true;
	}

	/**
	 * Pops one level. If the start tag is still open it closes with '>', so an element with no
	 * children becomes <a></a>. Otherwise, if child elements were written, a line break and indent
	 * come first.
	 */
	public void endElement() throws Exception
	{
		depth--;
		if (startTagOpen)
		{
			output.write('>');
			startTagOpen = false;
		}
		else if (hasContent[depth])
		{
			writeIndent(true);
			hasContent[depth] = false;
		}
		String name = tagStack[depth];
		output.write(endTagChars, 0, 2);
		output.write(name);
		output.write('>');
	}

	/**
	 * The text is written unescaped, so it must not contain "--" for the XML to stay well formed.
	 */
	public void writeComment(String text) throws Exception
	{
		beginContent(true);
		output.write("<!--");
		output.write(text);
		output.write("-->");
	}

	/**
	 * Like endElement, except an element whose start tag is still open self-closes: a Cell with
	 * only attributes becomes <Cell N='x' />.
	 */
	public void endEmptyElement() throws Exception
	{
		depth--;
		if (startTagOpen)
		{
			output.write(emptyEndChars, 0, emptyEndChars.length);
			startTagOpen = false;
		}
		else
		{
			if (hasContent[depth])
			{
				writeIndent(true);
				hasContent[depth] = false;
			}
			String name = tagStack[depth];
			output.write(endTagChars, 0, 2);
			output.write(name);
			output.write('>');
		}
	}

	/**
	 * Skipped only when val is the unset marker and ufe is empty. An unset val with formula
	 * THEMEVAL() writes V='Themed'; otherwise writeIntAttribute drops V for the marker.
	 */
	void writeCellIntValue(String cellName, UnitFormulaErr ufe, int val)
			throws Exception
	{
		if (val == Integer.MIN_VALUE && ufe.isEmpty())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		if (val == Integer.MIN_VALUE
				&& ("THEMEVAL()".equals(ufe.getF())))
		{
			writeOptionalStringAttribute("V", "Themed");
		}
		else
		{
			writeIntAttribute("V", val);
		}
		this.writeFormulaAttributes(ufe);
		this.endEmptyElement();
	}

	/**
	 * Skipped only when value is "" and ufe is empty; a null value still writes the cell, with no
	 * V.
	 */
	void writeCellStringValue(String cellName, UnitFormulaErr ufe,
			String value) throws Exception
	{
		if ("".equals(value) && ufe.isEmpty())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		writeOptionalStringAttribute("V", value);
		this.writeFormulaAttributes(ufe);
		this.endEmptyElement();
	}

	/**
	 * Formula attributes are written before V here, while writeCellIntValue writes V first, so
	 * attribute order differs between cell writers.
	 */
	void writeCellBoolValue(String cellName, BoolValue value) throws Exception
	{
		if (value.isDefault())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(value.getUfe());
		writeBooleanAttribute("V", value.getValue());
		endEmptyElement();
	}

	void writeCellColorValue(String cellName, ColorValue value)
			throws Exception
	{
		if (value.isDefault())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(value.getUfe());
		writeOptionalStringAttribute("V", value.getValue());
		endEmptyElement();
	}

	/**
	 * Writes the value as element text rather than a V attribute. The ufev's V is used only when
	 * getVal() is empty: V "5" with an empty val gives <Cell N='x'>5</Cell>. When both are empty
	 * the cell self-closes.
	 */
	void writeCellValue(String cellName, Value value) throws Exception
	{
		if (value.isEmpty())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(value.getUfev());
		if (!ColorConverter.isNullOrEmpty(value.getUfev().getV())
				&& ColorConverter.isNullOrEmpty(value.getVal()))
		{
			this.writeText(value.getUfev().getV());
		}
		this.writeText(value.getVal());
		endEmptyElement();
	}

	/**
	 * Attribute form of writeCellValue: V comes from ufev when val is empty, else from val;
	 * writeOptionalStringAttribute drops the empty one, so at most one V appears.
	 */
	void writeCellValueRaw(String cellName, Value value) throws Exception
	{
		if (value.isEmpty())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(value.getUfev());
		if (!ColorConverter.isNullOrEmpty(value.getUfev().getV())
				&& ColorConverter.isNullOrEmpty(value.getVal()))
			this.writeOptionalStringAttribute("V", value.getUfev().getV());
		writeOptionalStringAttribute("V", value.getVal());
		this.endEmptyElement();
	}

	/**
	 * getUfe() may be null here and is checked; writeFormulaAttributes accepts null. An unset
	 * double with formula THEMEVAL() writes V='Themed'.
	 */
	void writeCellDoubleValue(String cellName, DoubleValue value)
			throws Exception
	{
		if (value.isDefault())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(value.getUfe());
		if (value.getUfe() != null
				&& "THEMEVAL()".equals(value.getUfe().getF())
				&& value.getValue() == -1.7976931348623157E308)
			writeOptionalStringAttribute("V", "Themed");

		else
			this.writeDoubleAttribute("V", value.getValue());

		this.endEmptyElement();
	}

	/**
	 * Unlike writeCellDoubleValue, getUfe() is dereferenced without a null check, so the IntValue
	 * must carry a non-null ufe.
	 */
	void writeCellIntegerValue(String cellName, IntValue value)
			throws Exception
	{
		if (value.isDefault())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(value.getUfe());
		if ("THEMEVAL()".equals(value.getUfe().getF())
				&& value.getValue() == Integer.MIN_VALUE)
			writeOptionalStringAttribute("V", "Themed");

		else
			this.writeIntAttribute("V", value.getValue());

		this.endEmptyElement();
	}

	/**
	 * cellText must be non-null; empty text skips the cell, and no formula attributes are written.
	 */
	void writeCellText(String cellName, String cellText) throws Exception
	{
		if (cellText.length() == 0)
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		writeOptionalStringAttribute("V", cellText);
		this.endEmptyElement();
	}

	void writeCellStrValue(String cellName, StrValue strValue) throws Exception
	{
		if (strValue.isEmpty())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(strValue.getUfe());
		this.writeOptionalStringAttribute("V", strValue.getValue());
		this.endEmptyElement();
	}

	/**
	 * V goes through writeIntAttribute, so an Integer.MIN_VALUE size leaves V off while N and
	 * formula attributes remain.
	 */
	void writeCellArrowSize(String cellName, ArrowSize arrowSize)
			throws Exception
	{
		if (arrowSize.isEmpty())
			return;
		writeStartElement("Cell");
		writeOptionalStringAttribute("N", cellName);
		this.writeFormulaAttributes(arrowSize.getUfe());
		this.writeIntAttribute("V", arrowSize.getValue());
		this.endEmptyElement();
	}

	/**
	 * Writes U, F and E in that order, each only when non-empty; a null ufe writes nothing. The
	 * unit is formatted once for the check and again for the write.
	 */
	void writeFormulaAttributes(UnitFormulaErr ufe) throws Exception
	{
		if (ufe == null)
			return;
		if (!ColorConverter.isNullOrEmpty(ColorConverter.formatUnit(ufe.getUnit())))
			this.writeOptionalStringAttribute("U", ColorConverter.formatUnit(ufe.getUnit()));
		if (!ColorConverter.isNullOrEmpty(ufe.getF()))
			this.writeOptionalStringAttribute("F", ufe.getF());
		if (!ColorConverter.isNullOrEmpty(ufe.getErr()))
			this.writeOptionalStringAttribute("E", ufe.getErr());
	}

	/**
	 * Writes the declaration with no line break, whatever the indent mode.
	 */
	public void writeUtf8Declaration() throws Exception
	{
		output.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}

	/**
	 * Uses double quotes, unlike the attributes; in indent mode 1 a newline follows so the root
	 * starts on the next line.
	 */
	public void writeXmlDeclaration(boolean standalone) throws Exception
	{
		if (standalone)
			output.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		else
			output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (indentMode == 1)
			output.writeLine();
	}

	public void writeLineBreak() throws Exception
	{
		if (indentMode == 1)
			output.writeLine();
	}

	/**
	 * Writes value verbatim after closing any open start tag and indenting; it does not set
	 * hasContent, so the parent's end tag gets no indent from it.
	 */
	public void writeRawText(String value) throws Exception
	{
		beginContent(value == null || "".equals(value) ? false
				: value.charAt(0) == '<');
		output.write(value);
	}

	public void flush() throws Exception
	{
		output.flush();
	}

	public void close() throws Exception
	{
		output.close();
	}

	/**
	 * Copies text in runs. The pending run is vals[start, i), and a char needing a replacement
	 * first flushes the run, writes the replacement, and moves start past it. Chars that need
	 * nothing stay in the run, which is written at the end.
	 */
	private void writeEscaped(String text, boolean isAttr) throws Exception
	{
		if (text == null)
			return;
		char[] vals = text.toCharArray();
		int start = 0;
		int surrogate = 0;
		for (int i = 0; i < vals.length; i++)
		{
			char ch = vals[i];
			// Only chars whose flag lacks bit 0x80 enter the switch; each case ends with continue
			// to move to the next char.
			if ((charFlags[ch] & 0xff & 0x80) == 0)
				switch (ch)
				{
				// Covers flagged chars not listed below. XML 1.1 mode writes _x plus hex plus _,
				// and a high surrogate is written together with the next char. Anything else
				// becomes a &#x hex reference, and a high surrogate at the very end throws
				// XmlSurrogateException.
				default:
					if (i - start > 0)
						output.write(vals, start, i - start);
					if (xml11)
					{
						output.write("_x");
						output.write(NumberFormatter.toHex(ch));
						output.write('_');
					}
					else if (ch >= 0xD800 && ch <= 0xDBFF)
					{
						// The high surrogate character
						if (i + 1 >= vals.length)
							// The surrogate pair was split.
							throw new XmlSurrogateException(
									"Xml_SurrogatePairSplit");
						output.write(ch);
						// Consumes the next char as the low half, so start = i + 1 lands after
						// both halves.
						ch = vals[++i];
						output.write(ch);
					}
					else
					{
						output.write("&#x");
						output.write(NumberFormatter.toHex(ch));
						output.write(';');
					}
					start = i + 1;
					continue;
				// In XML 1.1 mode an underscore opening _x plus four hex digits plus _ becomes
				// _x005F_ so it is not read back as an escape: _x0041_ is written as
				// _x005F_x0041_. Otherwise the underscore stays in the run.
				case '_':
					if (!xml11)
						continue;
					if (i + 6 < vals.length && vals[i + 1] == 'x'
							&& vals[i + 6] == '_')
					{
						boolean hasError = false;
						for (int j = i + 2; j < i + 6; j++)
						{
							if (!XmlCharUtil.isHexDigit(vals[j]))
							{
								hasError = true;
								break;
							}
						}
						if (!hasError)
						{
							if (i - start > 0)
								output.write(vals, start, i - start);
							output.write("_x005F_");
							start = i + 1;
							continue;
						}
					}
					continue;
				case '<':
					if (i - start > 0)
						output.write(vals, start, i - start);
					output.write("&lt;");
					start = i + 1;
					continue;
				case '>':
					if (i - start > 0)
						output.write(vals, start, i - start);
					output.write("&gt;");
					start = i + 1;
					continue;
				// Escaped only inside attributes, since attribute values are delimited by single
				// quotes.
				case '\'':
					if (isAttr)
					{
						if (i - start > 0)
							output.write(vals, start, i - start);
						output.write("&apos;");
						start = i + 1;
					}
					continue;
				case '&':
					if (i - start > 0)
						output.write(vals, start, i - start);
					output.write("&amp;");
					start = i + 1;
					continue;
				// In attributes, CR and LF become numeric references, or stay literal in XML 1.1
				// mode, because a parser's attribute normalization would turn literal ones into
				// spaces; in text they are kept as is.
				case '\r':
					if (isAttr)
					{
						if (i - start > 0)
							output.write(vals, start, i - start);

						if (xml11)
							output.write("\r");
						else
							output.write("&#x000d;");
						start = i + 1;
					}
					continue;
				case '\n':
					if (isAttr)
					{
						if (i - start > 0)
							output.write(vals, start, i - start);

						if (xml11)
							output.write("\n");
						else
							output.write("&#x000a;");

						start = i + 1;
					}
					continue;
				case '"':
					if (isAttr)
					{
						if (i - start > 0)
							output.write(vals, start, i - start);

						output.write("\"");

						start = i + 1;
					}
					continue;
				}
		}
		// Flushes the trailing run; a text with no replaceable chars is written here in one piece.
		if (start < vals.length)
			output.write(vals, start, vals.length - start);
	}

	/**
	 * Allocates per-instance arrays of 256 depth slots and 256 space indent chars. On first use it
	 * also fills the static charFlags table from CharFlagTable.
	 */
	private void initialize() throws Exception
	{
		indentChars = StringHelper.repeat(' ', 256).toCharArray();
		startTagOpen = false;
		hasContent = new boolean[256];
		tagStack = new String[256];

		indentMode = 0;
		emptyFlags = new boolean[1];
		bufferSize = 4096;
		buffer = new char[bufferSize];
		if (charFlags == null)
		{
			charFlags = new byte[256 * 256];
			synchronized (charFlags)
			{
				byte[] data = CharFlagTable.getData();
				System.arraycopy(data, 0, charFlags, 0, data.length);
			}
		}
	}

	/**
	 * Only mode 1 enables indentation; set it before writing so line breaks stay consistent.
	 */
	public void setIndent(int mode)
	{
		this.indentMode = mode;
	}

	public void setStandalone(boolean saveStandalone)
	{
	}

	public void setIndentWidth(int iWidth)
	{
	}

	/**
	 * Refills all 256 slots with the given char; depth still decides how many are written per
	 * line.
	 */
	public void setIndentChar(char indentChar)
	{
		this.indentChars = StringHelper.repeat(indentChar,
				256).toCharArray();
	}

	public boolean getXml11()
	{
		return xml11;
	}

	/**
	 * Switches escaping between XML 1.0 character references and _x hex _ forms; only later writes
	 * are affected.
	 */
	public void setXml11(boolean use11)
	{
		this.xml11 = use11;
	}
}
