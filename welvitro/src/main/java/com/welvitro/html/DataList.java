/*
 * Holds an ordered list of labelled values, each paired with an IDataColumn that renders it, and
 * prints them as a two-column HTML table or as XML. addRow appends to two parallel lists, so index
 * r pairs a column with its value. Rows whose column is a DataColumnDataList or
 * DataColumnDataTable carry a nested DataList or DataTable and are printed recursively; every
 * other value goes through the column's HTML or XML content methods.
 */
package com.welvitro.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.table.DataColumnDataList;
import com.welvitro.html.table.DataColumnDataTable;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.text.AbstractTextDecorator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.owasp.esapi.ESAPI;

/**
 * A reusable list container that holds generic data items, which we can then
 * print out in a consistent way in multiple places.
 */
public class DataList
{
	public DataList( String title )
	{
		this.title = title;
	}

	public final String getTitle()
	{
		return this.title;
	}

	/**
	 * Duplicates and null data are accepted, and rows print in the order they were added.
	 */
	public final void addRow( IDataColumn metaData, Object data )
	{
		cols.add( metaData );
		rows.add( data );
	}

	/**
	 * Print a table of the data.
	 */
	public final void printHtml( HtmlWriter out, Engine engine, AbstractTextDecorator decorator ) throws IOException
	{
		out.println( "<table class=DataTable cellspacing=0 cellpadding=0>" );

		for( int r = 0; r < rows.size(); r++ )
		{
			// The nested column types require the row value to be the matching DataList or
			// DataTable: any other type fails the cast, and null fails when it is used.
			IDataColumn metaData = ( IDataColumn ) cols.get( r );
			String prompt = ESAPI.encoder().encodeForHTML(metaData.getTitle());

			if( metaData instanceof DataColumnDataList )
			{
				// emit a nested DataList
				DataList dataList = ( DataList ) rows.get( r );
				// The heading uses the nested list's own title, not the column title.
				prompt = ESAPI.encoder().encodeForHTML(dataList.getTitle());
				out.print( "<tr><td class=DataTable>&nbsp;</td><td class=DataTable><h4><u>" + prompt + "</u></h4>" );
				dataList.printHtml( out, engine, decorator );
				out.println( "</td></tr>" );
			}
			else if( metaData instanceof DataColumnDataTable )
			{
				// emit a nested DataTable
				DataTable dataTable = ( DataTable ) rows.get( r );
				out.print( "<tr><td class=DataTable>&nbsp;</td><td class=DataTable><h4><u>" + prompt + "</u></h4>" );
				dataTable.print( out, engine, decorator );
				out.println( "</td></tr>" );
			}
			else
			{
				// Null data prints &nbsp; so the cell keeps its shape.
				out.print( "<tr><td class=DataTable><b>" + prompt + ":</b></td><td class=DataTable>" );
				emitHtmlForData( out, engine, metaData, rows.get( r ), decorator );
				out.print( "</td></tr>" );
			}
		}

		out.println( "</table>" );
	}

	/**
	 * Print the data in XML format.
	 */
	public final void printXml( HtmlWriter out ) throws IOException
	{
		Properties attributes = new Properties();

		// Every list, nested ones included, wraps its rows in an element named from its title by
		// CollabReusable.makeXmlTag.
		String titleTag = CollabReusable.makeXmlTag( this.title );
		out.println( "<" + titleTag + ">" );

		for( int r = 0; r < rows.size(); r++ )
		{
			IDataColumn metaData = ( IDataColumn ) cols.get( r );

			if( metaData instanceof DataColumnDataList )
			{
				// emit a nested DataList
				DataList dataList = ( DataList ) rows.get( r );
				dataList.printXml( out );
			}
			else if( metaData instanceof DataColumnDataTable )
			{
				// emit a nested DataTable
				DataTable dataTable = ( DataTable ) rows.get( r );
				String dataTag = CollabReusable.makeXmlTag( metaData.getTitle() );
				// Example: a column tag of files gives files as the table tag and files-row as the
				// tag for each row.
				dataTable.printXml( out, dataTag, dataTag + "-row" );
			}
			else
			{
				// collect the content and its attributes
				attributes.clear();
				String data = getXmlForData( metaData, rows.get( r ), attributes );

				// output any requested attributes
				String dataTag = CollabReusable.makeXmlTag( metaData.getTitle() );
				// Content is written exactly as the column returns it; empty content, including
				// null data, produces a self-closing element.
				out.printXml( dataTag, attributes, data );
			}
		}
		out.println( "</" + titleTag + ">" );
	}

	private String getTextForData( IDataColumn metaData, Object data )
	{
		if( data == null )
			return "";

		return metaData.getContent( data );
	}

	private String getXmlForData( IDataColumn metaData, Object data, Properties attributes )
	{
		if( data == null )
			return "";

		return metaData.getXmlContent( data, attributes );
	}

	private void emitHtmlForData( HtmlWriter out, Engine engine, IDataColumn metaData, Object data, AbstractTextDecorator decorator ) throws IOException
	{
		if( data == null )
			out.print( "&nbsp;" );
		else
		{
			// The browser can be null when the writer was built without one; the column receives
			// it unchanged.
			out.print( metaData.getHtmlContent( engine, data, decorator, out.getBrowser(), false ) );
		}
	}

	/**
	 * Parallel to rows: entry r is the IDataColumn for the value at rows entry r.
	 */
	private ArrayList cols = new ArrayList();
	private ArrayList rows = new ArrayList();
	private String title;
}
