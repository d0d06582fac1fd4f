/*
 * Defines what DataTable needs from a column: its title, alignment, wrapping, header flag and CSS.
 * It also covers three renderings of a cell value, as plain text, as HTML and as XML, where
 * getXmlContent also fills attributes for the cell's element.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.metadata.IDataType;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

public interface IDataColumn
{
	public String getTitle();

	public void setTitle(String title);

	public HorizontalAlignment getAlignHoriz();

	public boolean isDecoratorEnabled();

	public boolean canWrap();

	public boolean isHeader();

	public IDataColumn setLeftBorderStyleBit(int bit, boolean value);

	public String getLeftBorderClass();

	public IDataType getDataType();

	public String getContent(Object obj);

	public String getHtmlContent(Engine engine, Object obj, AbstractTextDecorator decorator, Browser browser, boolean isCustomField);

	public String getXmlContent(Object obj, Properties attributes);

	public String getCssClass();

	public void setCssClass(String cssClass);

	public String getCssStyle();

	public void setCssStyle(String cssStyle);

	public enum HorizontalAlignment
	{
		/**
		 * Each constant carries the CSS word that DataTable appends after "text-align: ", so RIGHT
		 * yields "text-align: right".
		 */
		LEFT("left"), RIGHT("right"), CENTER("center");

		private String htmlPresentation;
		private HorizontalAlignment(String htmlPresentation)
		{
			this.htmlPresentation = htmlPresentation;
		}

		public String getValue()
		{
			return htmlPresentation;
		}

		@Override
		public String toString()
		{
			return htmlPresentation;
		}
	}
}
