/*
 * Collects rows of cell objects under an ordered list of columns and writes them out in one of
 * three forms: an HTML grid, a sideways caption/value form built from the first row, or XML. Each
 * row is an Object[] whose index k belongs to column k, so columns must be in place before rows
 * are added, and the two lists stay aligned by position. Writing a cell goes through emitCellHtml
 * or getCellXml, which unwrap RawRow and WrappedRow holders before asking the column to render the
 * value. The printable flag, set by printXml, makes later HTML output drop WrappedRow prefix and
 * postfix markup.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.dynreport.DynQueryTable;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.impl.MetaDataDynReportInfo;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.IFormInput;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class DataTable
{
	/**
	 * Each element is an Object[] of exactly cols.size() cells, checked when it is added.
	 */
	private ArrayList rows = new ArrayList();
	private ArrayList<IDataColumn> cols = new ArrayList<IDataColumn>();
	/**
	 * When true, body rows alternate between the EvenRow and OddRow classes.
	 */
	private boolean banded = true;
	/**
	 * When true, WrappedRow cells are written without their surrounding markup.
	 */
	private boolean printable = false;
	/**
	 * A null or empty title means no h2 heading is printed.
	 */
	private String title = null;
	private String cssId = "";
	private String cssClass = "";

	public final IDataColumn addColumn(IDataColumn col)
	{
		cols.add(col);
		return col;
	}

	public final void removeColumn(Integer index)
	{
		IDataColumn dataColumnForRemove = cols.get(index);
		cols.remove(dataColumnForRemove);
	}

	public final void addColumns(IDataColumn... colList)
	{
		addColumns(Arrays.asList(colList));
	}

	public final void addColumns(List<? extends IDataColumn> colList)
	{
		cols.addAll(colList);
	}

	private void printTitle(HtmlWriter htmlWriter) throws IOException
	{
		if(Strings.containsData(title))
		{
			htmlWriter.println("<h2>" + title + "</h2>");
		}
	}

	public final void addRow(Object... row)
	{
		// A row must hold one cell per column. With three columns, addRow(a, b) throws with "Items
		// in row = 2; num columns = 3".
		if (row.length != getColumns().size())
			throw new RuntimeException("Items in row = " + row.length + "; num columns = " + getColumns().size());
		rows.add(row);
	}

	public final void addRows(Iterator iter)
	{
		while (iter.hasNext())
		{
			// Each element must be an Object[], and any other type fails the cast.
			addRow((Object[])iter.next());
		}
	}

	/**
	 * Returns true to keep a row; filter drops every row for which it returns false.
	 */
	public static interface IRowFilter
	{
		public boolean acceptRow(Object[] row);
	}

	protected void filter(IRowFilter filter)
	{
		if (filter == null)
			return;
		// Walks from the last index down so that removing row r does not shift the rows still to
		// be checked.
		int r = rows.size();
		while (r-- > 0)
		{
			if (!filter.acceptRow((Object[])rows.get(r)))
				rows.remove(r);
		}
	}

	/**
	 * Orders rows by up to three column indexes. primary must be a valid index, while a negative
	 * secondary or tertiary is skipped, so sort(2, -1, -1) compares column 2 alone. Cells in the
	 * compared columns must implement Comparable.
	 */
	public final void sort(final int primary, final int secondary, final int tertiary)
	{
		sort(new Comparator<Object[]>()
		{
			public int compare(Object[] a, Object[] b)
			{
				int cmp = 0;
				if (cmp == 0)
					cmp = ((Comparable)a[primary]).compareTo(b[primary]);
				if (cmp == 0 && secondary >= 0)
					cmp = ((Comparable)a[secondary]).compareTo(b[secondary]);
				if (cmp == 0 && tertiary >= 0)
					cmp = ((Comparable)a[tertiary]).compareTo(b[tertiary]);
				return cmp;
			}
		});
	}

	public final void sort(Comparator<Object[]> comparer)
	{
		// Collections.sort is stable, so rows that compare equal keep their insertion order.
		Collections.sort(rows, comparer);
	}

	static final Log log = LogFactory.getLog(DataTable.class);

	public final void print(HtmlWriter out, Engine engine) throws IOException
	{
		// The print overloads funnel into the six-argument version. When no maxRows is given,
		// every row is printed and the first column gets the firstCol class.
		print(out, engine, CollabReusable.getDefaultTextDecorator());
	}

	public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator) throws IOException
	{
		print(out, engine, decorator, Integer.MAX_VALUE);
	}

	public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, boolean useFirstColumnDefaultStyle) throws IOException
	{
		print(out, engine, decorator, Integer.MAX_VALUE, useFirstColumnDefaultStyle);
	}

	public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, int maxRows, boolean useFirstColumnDefaultStyle) throws IOException
	{
		print(out, engine, decorator, maxRows, useFirstColumnDefaultStyle, null);
	}

	public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, int maxRows, boolean useFirstColumnDefaultStyle, String divWrapperClass) throws IOException
	{
		printTitle(out);

		// The wrapper div is opened only when a class is given, and it is closed under the same
		// test at the end.
		if (divWrapperClass != null)
		{
			out.println("<div class=\"" + divWrapperClass + "\">");
		}

		int numColumns = cols.size();
		out.println("<table class=\"DataTable " + cssClass + "\" id=\"" + cssId + "\" cellspacing=0 cellpadding=0 width=\"100%\">");
		out.println("<thead><tr>");
		String[] columnCssClassAttribute = new String[numColumns];
		for (int k = 0; k < numColumns; k++)
		{
			IDataColumn col = cols.get(k);
			// Classes are computed once per column and reused for that column's body cells, so
			// header and body share them. With left border "lb" and css "num", column 0 with the
			// default style gets class="lb num firstCol". The joined string always contains the
			// separating space, so the class attribute is always written.
			columnCssClassAttribute[k] = col.getLeftBorderClass() + " " + col.getCssClass();
			if (k == 0 && useFirstColumnDefaultStyle)
			{
				if (columnCssClassAttribute[k].length() > 0)
					columnCssClassAttribute[k] = columnCssClassAttribute[k] + " ";
				columnCssClassAttribute[k] = columnCssClassAttribute[k] + "firstCol";
			}
			if (columnCssClassAttribute[k].length() > 0)
				columnCssClassAttribute[k] = " class=\"" + columnCssClassAttribute[k] + "\" ";

			out.print("<th style=\"text-align: " + col.getAlignHoriz() + ";" + col.getCssStyle() + "\"" + columnCssClassAttribute[k] + ">");
			// An empty title becomes &nbsp;, so the header cell is not left blank.
			if (getColumnTitle(col).length() == 0)
				out.print("&nbsp;");
			else
				out.print(ESAPI.encoder().encodeForHTML(getColumnTitle(col)));
			out.print("</th>");
		}

		out.println("</tr></thead>");
		Iterator rowIter = rows.iterator();
		// maxRows caps how many rows are written; the Integer.MAX_VALUE passed by the shorter
		// overloads means all of them.
		for (int rowCount = 0; rowCount < maxRows && rowIter.hasNext(); rowCount++)
		{
			Object[] row = (Object[])rowIter.next();
			// rowCount starts at 0, so the first row is EvenRow, the second OddRow, and so on.
			// Rows in an unbanded table get an empty class.
			String rowClass = isBanded() ? (((rowCount & 1) == 1) ? "OddRow" : "EvenRow") : "";
			out.print("<tr class=\"" + rowClass + "\">");
			for (int k = 0; k < numColumns; k++)
			{
				IDataColumn col = cols.get(k);
				Object rowData = row[k];
				String nowrap = col.canWrap() ? "" : " nowrap ";
				// A header column renders its body cells as th with top alignment instead of td.
				String tag = col.isHeader() ? "th" : "td";
				String extraStyle = col.isHeader() ? "vertical-align: top;" : "";
				out.print("<" + tag + " style=\"text-align: " + col.getAlignHoriz() + ";" + extraStyle + "\"" + nowrap + columnCssClassAttribute[k] + ">");
				emitCellHtml(out, engine, col, rowData, decorator);
				out.print("</" + tag + ">");
			}
			out.println("</tr>");
		}

		out.println("</table>");

		if (divWrapperClass != null)
		{
			out.println("</div>");
		}
	}

	public final void print(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, int maxRows) throws IOException
	{
		print(out, engine, decorator, maxRows, true);
	}

	/**
	 * Overridable hook: every title written in HTML, or turned into an XML tag, goes through it.
	 */
	protected String getColumnTitle(IDataColumn col)
	{
		return col.getTitle();
	}

	public final void printSideways(HtmlWriter out, Engine engine, AbstractTextDecorator decorator) throws IOException
	{
		printSideways(out, engine, decorator, 1);
	}

	/**
	 * Returns an empty string for a null column or for one without a CSS style; otherwise it
	 * returns a complete style attribute.
	 */
	private static String getColumnInternalStyle(IDataColumn column)
	{
		String style = "";

		if (column == null)
		{
			return style;
		}

		String internalColumnStyle = column.getCssStyle();
		if (Strings.containsData(internalColumnStyle))
		{
			style = "style=\"" + internalColumnStyle + "\"";
		}
		return style;
	}

	/**
	 * Lays the first row out as caption/value pairs, numDisplayColumns pairs to a table row. A
	 * DataColumnDivider ends the current line and prints its title as an h3 spanning
	 * numDisplayColumns * 2 cells. With two display columns and three plain columns, columns 0 and
	 * 1 share a row, column 2 starts a new one, and the drain pads it with one empty pair.
	 */
	public final void printSideways(HtmlWriter out, Engine engine, AbstractTextDecorator decorator, int numDisplayColumns) throws IOException
	{
		printTitle( out );

		int numColumns = cols.size();


		out.println("<table class=\"PromptTable " + cssClass + "\" id=\"" + cssId + "\" cellspacing=0 cellpadding=0 border=0>");

		// Only the first row is shown. The table must hold at least one row, or get(0) throws
		// IndexOutOfBoundsException.
		Object[] rowData = (Object[])rows.get(0);
		int displayColIdx = 0;
		for (int k = 0; k < numColumns; k++)
		{
			IDataColumn col = cols.get(k);
			if (col instanceof DataColumnDivider)
			{
				printDrainDisplayColumns(out, displayColIdx, numDisplayColumns);
				displayColIdx = 0;

				out.print("<tr><td colspan=" + (numDisplayColumns * 2) + "><h3>");

				if (getColumnTitle(col).length() == 0)
					out.print("&nbsp;");
				else
					out.print(ESAPI.encoder().encodeForHTML(getColumnTitle(col)));
				out.print("</h3></td></tr>");
			}
			else
			{
				if (displayColIdx == 0)
					out.println("<tr>");

				out.print("<td class=\"tableLeftColumn\" " + getColumnInternalStyle(col) + "><div class=\"formCaption\">");
				if (getColumnTitle(col).length() == 0)
					out.print("&nbsp;");
				else
					out.print(ESAPI.encoder().encodeForHTML(getColumnTitle(col)) + ":");
				out.print("</div></td>");

				String nowrap = col.canWrap() ? "" : " nowrap ";
				out.print("<td" + nowrap + ">");
				emitCellHtml(out, engine, col, rowData[k], decorator);

				out.print("</td>");
				displayColIdx++;

				if (displayColIdx == numDisplayColumns)
				{
					out.println("</tr>");
					displayColIdx = 0;
				}
			}
		}

		printDrainDisplayColumns(out, displayColIdx, numDisplayColumns);

		out.println("</table>");
	}

	/**
	 * Fills a partly used line with empty caption/value cell pairs up to numDisplayColumns. It
	 * then writes a closing tr tag, whether or not padding was needed.
	 */
	private void printDrainDisplayColumns(HtmlWriter out, int displayColIdx, int numDisplayColumns) throws IOException
	{
		if (displayColIdx > 0)
		{
			while (displayColIdx++ < numDisplayColumns)
			{
				out.println("<td>&nbsp;</td><td>&nbsp;</td>");
			}
		}
		out.println("</tr>");
	}

	/**
	 * Writes one rowName element per row inside collectionName, which carries the row count. Each
	 * column title is turned into a tag once, and columns whose tag comes out empty are left out.
	 * A divider column opens an element that wraps the following cells until the next divider or
	 * the end of the row.
	 */
	public final void printXml(HtmlWriter out, String collectionName, String rowName) throws IOException
	{
		int numColumns = cols.size();
		Properties attributes = new Properties();
		String[] colTags = new String[numColumns];
		for (int c = 0; c < numColumns; c++)
		{
			IDataColumn col = cols.get(c);
			colTags[c] = CollabReusable.makeXmlTag(getColumnTitle(col));
		}

		out.println("<" + collectionName + " num-rows=\"" + rows.size() + "\">");
		// This flag stays set after the method returns and affects later HTML printing of
		// WrappedRow cells.
		setPrintable(true);
		Iterator rowIter = rows.iterator();
		while (rowIter.hasNext())
		{
			Object[] row = (Object[])rowIter.next();
			out.print("<" + rowName + ">");
			String openDividerTag = null;
			for (int k = 0; k < numColumns; k++)
			{
				IDataColumn col = cols.get(k);
				if (colTags[k].length() > 0)
				{
					if (col instanceof DataColumnDivider)
					{
						if (openDividerTag != null)
						{
							out.println("</" + openDividerTag + ">");
						}
						openDividerTag = colTags[k];
						out.println("<" + openDividerTag + ">");
					}
					else
					{
						// One Properties object is reused for every cell, so it is cleared before
						// each column fills in its attributes.
						attributes.clear();
						String rowXml = getCellXml(col, row[k], attributes);
						out.printXml(colTags[k], attributes, rowXml);
					}
				}
			}
			if (openDividerTag != null)
			{
				out.println("</" + openDividerTag + ">");
			}
			out.println("</" + rowName + ">");
		}
		out.println("</" + collectionName + ">");
	}

	private void emitCellHtml(HtmlWriter out, Engine engine, IDataColumn column, Object cellData, AbstractTextDecorator decorator) throws IOException
	{
		// A null cell prints nothing, whereas empty column content is replaced by &nbsp; below.
		if (cellData == null)
		{
			return;
		}

		// RawRow HTML is printed as is, without asking the column to render it.
		if (cellData instanceof RawRow)
		{
			out.print(((RawRow)cellData).getHtml());
			return;
		}

		if (cellData instanceof WrappedRow)
		{
			WrappedRow wrapper = (WrappedRow)cellData;
			// Printable output keeps only the inner value and drops the link or other markup
			// around it.
			if (isPrintable())
			{
				emitCellHtml(out, engine, column, wrapper.getInner(), decorator);
			}
			else
			{
				out.print(wrapper.getPrefixHtml());
				emitCellHtml(out, engine, column, wrapper.getInner(), decorator);
				out.print(wrapper.getPostfixHtml());
			}
			return;
		}

		boolean isCustomField = false;

		// In a dynamic report table, isCustomField depends on the column's metadata type.
		// Otherwise it is true for every column when this table's title is one of three fixed
		// titles.
		if (this instanceof DynQueryTable)
		{
			isCustomField = isDynReportCustomField(column);
		}
		else if (Objects.equals(getTitle(), "User Defined Custom Fields") ||
				 Objects.equals(getTitle(), "Checklist") ||
				 Objects.equals(getTitle(), "Participants"))
		{
			isCustomField = true;
		}

		String htmlContent = column.getHtmlContent(engine, cellData, decorator, out.getBrowser(), isCustomField);
		if (htmlContent.length() == 0)
		{
			htmlContent = "&nbsp;";
		}
		out.print(htmlContent);
	}

	/**
	 * Checks whether this column is a custom field column of the dynamic report table.
	 */
	private boolean isDynReportCustomField(IDataColumn column)
	{
		// The cast holds because emitCellHtml calls this method only when the table is a
		// DynQueryTable. Columns are matched by equal titles against metadata columns of the four
		// listed kinds.
		for(IDbColumn dbColumn : ((DynQueryTable)this).getDbColumns())
		{
			if(dbColumn instanceof MetaDataDynReportInfo.MetaDataColumnStringBig ||
					dbColumn instanceof MetaDataDynReportInfo.MetaDataColumnString ||
					dbColumn instanceof MetaDataDynReportInfo.MetaDataColumnInteger ||
					dbColumn instanceof MetaDataDynReportInfo.MetaDataColumnSelect)
			{
				if(Objects.equals(dbColumn.getDataColumn().getTitle(),column.getTitle()))
				{
					return true;
				}
			}
		}
		return false;
	}

	private String getCellXml(IDataColumn column, Object cellData, Properties attributes)
	{
		// A null cell yields an empty element body. RawRow returns its HTML text and WrappedRow
		// returns its inner value's XML, so wrapper markup never reaches the XML.
		if (cellData == null)
		{
			return "";
		}

		if (cellData instanceof RawRow)
		{
			return ((RawRow)cellData).getHtml();
		}

		if (cellData instanceof WrappedRow)
		{
			WrappedRow wrapper = (WrappedRow)cellData;
			return getCellXml(column, wrapper.getInner(), attributes);
		}

		return column.getXmlContent(cellData, attributes);
	}


	/**
	 * Returns the internal list itself, so changes made through it change the table.
	 */
	public List getRows()
	{
		return rows;
	}

	public final List<IDataColumn> getColumns()
	{
		return cols;
	}

	public final IDataColumn getColumn(int index)
	{
		return cols.get(index);
	}


	public final boolean isBanded()
	{
		return banded;
	}

	public final void setBanded(boolean banded)
	{
		this.banded = banded;
	}

	public final boolean isPrintable()
	{
		return printable;
	}

	public final void setPrintable(boolean printable)
	{
		this.printable = printable;
	}

	public final String getTitle()
	{
		return title;
	}

	public final void setTitle(String title)
	{
		this.title = title;
	}

	public final String getCssId()
	{
		return cssId;
	}

	public final void setCssId(String cssId)
	{
		this.cssId = cssId;
	}

	public final String getCssClass()
	{
		return cssClass;
	}

	public final void setCssClass(String cssClass)
	{
		this.cssClass = cssClass;
	}

	/**
	 * Holds ready-made HTML, which emitCellHtml prints directly and printXml uses as the cell
	 * body.
	 */
	public static class RawRow
	{
		private String html;

		public RawRow(String html)
		{
			this.html = html;
		}

		public RawRow(Controller controller, Browser browser, IFormInput input)
		{
			// Renders the form input into a string. If printing throws IOException, the text
			// written before the failure is kept.
			StringWriter buffer = new StringWriter();
			try
			{
				input.printFormElement(controller, new HtmlWriter(buffer, browser));
			}
			catch (IOException e)
			{
			}
			html = buffer.getBuffer().toString();
		}

		public String getHtml()
		{
			return html;
		}

	}

	/**
	 * Pairs a cell value with HTML written before and after it; the column renders the inner value
	 * in between.
	 */
	public static class WrappedRow
	{
		private Object obj;
		private String prefixHtml;
		private String postfixHtml;

		public WrappedRow(Object obj, String prefixHtml, String postfixHtml)
		{
			this.obj = obj;
			this.prefixHtml = prefixHtml;
			this.postfixHtml = postfixHtml;
		}

		public WrappedRow(IAction action)
		{
			this.obj = action.getTitle();
			// With a null URL, prefix and postfix are empty and the title is printed bare. A
			// non-null but empty URL still yields an anchor, just without href.
			if (action.getUrl() != null)
			{
				this.postfixHtml = "</a>";
				StringBuilder prefix = new StringBuilder(30);
				prefix.append("<a class=\"gridHyperlink\" ");
				if (Strings.containsData(action.getUrl()))
				{
					prefix.append(" href=\"");
					prefix.append(action.getUrl());
					prefix.append('"');
					if (action.getUrl().startsWith("http://"))
						prefix.append(" target=_blank");
				}

				if (Strings.containsData(action.getTooltip()))
				{
					prefix.append(" title=\"");
					// The tooltip passes through HtmlWriter.quotedEncode before it goes inside the
					// attribute quotes.
					prefix.append(HtmlWriter.quotedEncode(action.getTooltip()));
					prefix.append('"');
				}
				if (Strings.containsData(action.getOnClick()))
				{
					prefix.append(" onclick=\"");
					prefix.append(action.getOnClick());
					prefix.append('"');
				}
				prefix.append('>');
				this.prefixHtml = prefix.toString();
			}
			else
			{
				this.prefixHtml = "";
				this.postfixHtml = "";
			}
		}

		public Object getInner()
		{
			return obj;
		}

		public String getPrefixHtml()
		{
			return prefixHtml;
		}

		public String getPostfixHtml()
		{
			return postfixHtml;
		}

		/**
		 * Shows the inner value's text, not the surrounding markup.
		 */
		public String toString()
		{
			return obj.toString();
		}
	}
}
