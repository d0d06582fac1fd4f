/*
 * Fills a shared AppPropertiesData from a Diagram with fixed application and version strings,
 * company and language taken from the diagram, measurement system, currency, and one page entry
 * per diagram page.
 */
package com.aspose.diagram;

class DocumentPropertiesPart extends XmlPart
{
	private Diagram diagram;

	private AppPropertiesData props;

	public DocumentPropertiesPart(Diagram diagram, AppPropertiesData props)
	{
		this.diagram = diagram;
		this.props = props;
	}

	@Override
	public void populate()
	{
		props.setApplication("Microsoft Visio 2010");
		props.setCompany(diagram.getDocumentProps().getCompany());
		props.setAppVersion("14.0.4756.1000");
		props.setDocumentVersion("14.0.14");
		props.setLanguageId(diagram.getDocumentSheet().getDocProps()
				.getDocLangID().getValue());
		// Only a metric value of 2 gives "Metric"; any other value gives "US Units".
		props.setMeasurementSystem((diagram.getMetric() == 2) ? "Metric" : "US Units");
		props.setCurrencyId(11);
		for (int i = 0; i < diagram.getPages().getCount(); i++)
		{
			// IDs are 1-based, so index 0 gets ID 1; entries are appended, so a second populate
			// call duplicates them.
			props.getPages().add(new PageInfo(i + 1, diagram.getPages().get(i).getName()));
		}
	}
}
