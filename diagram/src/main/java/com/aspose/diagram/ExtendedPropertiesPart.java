/*
 * Serializes an AppPropertiesData as the extended-properties XML part. It writes a standalone XML
 * declaration and a Properties root in the Open XML extended-properties namespace. Next come the
 * property elements in a fixed order, then a PagesMetaData list with one PageMetaData per page
 * carrying ID and Name attributes. Both the data and the writer come from the caller, and the data
 * must already be populated because write only reads it.
 */
package com.aspose.diagram;

import java.util.Iterator;

import com.aspose.diagram.support.NumberFormatter;

class ExtendedPropertiesPart extends XmlPart
{
	private AppPropertiesData props;

	private XmlElementWriter writer;

	public ExtendedPropertiesPart(AppPropertiesData props,
			XmlElementWriter writer)
	{
		this.props = props;
		this.writer = writer;
	}

	@Override
	public void write() throws Exception
	{
		writer.writeXmlDeclaration(true);
		writer.writeStartElement("Properties");
		writer.writeAttribute("xmlns",
				"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
		writer.writeElementString("Application", props.getApplication());
		writer.writeElementString("Company", props.getCompany());
		writer.writeElementString("AppVersion", props.getAppVersion());
		writer.writeElementString("DocumentVersion", props.getDocumentVersion());
		writer.writeElementInt("DocumentLanguage", props.getLanguageId());
		writer.writeElementString("DocumentMeasurementSystem", props.getMeasurementSystem());
		// The currency ID is formatted to a string and written as text, while DocumentLanguage
		// goes through writeElementInt.
		writer.writeElementString("DocumentCurrencyID", NumberFormatter.format(props.getCurrencyId()));
		writePagesMetaData();
		// Closes the Properties root opened above; PagesMetaData must be complete before this.
		writer.writeEndElement();
	}

	private void writePagesMetaData() throws Exception
	{
		writer.writeStartElement("PagesMetaData");
		Iterator iterator = props.getPages().iterator();
		while (iterator.hasNext())
			writePageMetaData((PageInfo)iterator.next());
		writer.writeEndElement();
	}

	private void writePageMetaData(PageInfo page) throws Exception
	{
		writer.writeStartElement("PageMetaData");
		writer.writeAttributeInt("ID", page.getId());
		writer.writeAttribute("Name", page.getName());
		writer.writeEndElement();
	}
}
