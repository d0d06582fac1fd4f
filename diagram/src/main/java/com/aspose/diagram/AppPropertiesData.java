/*
 * Holds application-level document properties in plain mutable fields. The strings start empty and
 * the two integer IDs start at zero. The page list is created once and handed out by reference, so
 * callers add pages through getPages(). DocumentPropertiesPart fills an instance and
 * ExtendedPropertiesPart reads the same instance back to write XML.
 */
package com.aspose.diagram;

class AppPropertiesData
{
	public PageList getPages()
	{
		return pages;
	}

	private String application = "";

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String value)
	{
		application = value;
	}

	private String company = "";

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String value)
	{
		company = value;
	}

	private String appVersion = "";

	public String getAppVersion()
	{
		return appVersion;
	}

	public void setAppVersion(String value)
	{
		appVersion = value;
	}

	private String documentVersion = "";

	public String getDocumentVersion()
	{
		return documentVersion;
	}

	public void setDocumentVersion(String value)
	{
		documentVersion = value;
	}

	private int languageId;

	public int getLanguageId()
	{
		return languageId;
	}

	public void setLanguageId(int value)
	{
		languageId = value;
	}

	private String measurementSystem = "";

	public String getMeasurementSystem()
	{
		return measurementSystem;
	}

	public void setMeasurementSystem(String value)
	{
		measurementSystem = value;
	}

	private int currencyId;

	public int getCurrencyId()
	{
		return currencyId;
	}

	public void setCurrencyId(int value)
	{
		currencyId = value;
	}

	/**
	 * Never replaced after construction, so every getPages() caller shares and mutates this one
	 * list.
	 */
	private PageList pages = new PageList();

	/**
	 * Double dispatch: passes this object to the visitor's visit overload for AppPropertiesData.
	 */
	public void accept(ElementVisitor visitor) throws Exception
	{
		visitor.visit(this);
	}
}
