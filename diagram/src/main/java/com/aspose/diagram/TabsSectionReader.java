/*
 * Reads the Row children of a tabs XML section into a TabCollection. Each row whose name starts
 * with Position creates and appends a new Tab with the next zero-based IX. Alignment and Leader
 * rows fill in the tab created most recently, so a Position row must come first. A failing row is
 * logged as a warning, and reading continues with the next row.
 */
package com.aspose.diagram;

/**
 * The reader for tabs xml section 
 */
class TabsSectionReader extends SectionReader
{
	private TabCollection tabCollection;
	private Tab currentTab;
	private int tabIndex = 0;
	private int leaderCount = 0;
	
	public TabsSectionReader(TabCollection tabCollection, XmlElementNode node) throws Exception
	{
		super(tabCollection.getOwner(), node);
		
		this.tabCollection = tabCollection;
		
		this.initialize();
	}
	
	@Override
	protected void initialize()
	{
	}
	
	@Override
	protected void readRows() throws Exception
	{
		DirtyString rowName = new DirtyString();
		rowName.setValue("");

		while (this.reader.readNextChild(rowName, "Row"))
		{
			try
        	{
			    // Matching is by prefix, so any name beginning with Position, Alignment or Leader
			    // counts; rows with other names are skipped.
			    if (rowName.getValue().startsWith("Position"))
			    {
			    	readPosition();
			    }
			    else if (rowName.getValue().startsWith("Alignment"))
			    {
			    	readAlignment();
			    }
			    else if(rowName.getValue().startsWith("Leader"))
			    {
			    	readLeader();
			    }
			}
        	catch (Exception ex)
        	{
	            ParseLog.warn(Messages.format("elemerr2", rowName.getValue(), this.getNode().getName()) + " " + ex.getMessage());
        	}
		}
	}
	
	@Override
	protected void finish()
	{
	}
	
	private void readPosition()
	{
		currentTab = new Tab(this.tabCollection.getOwner());
		this.tabCollection.add(currentTab);

		//Tab.Position
		currentTab.setIX(tabIndex);
		
		DoubleValue position = new DoubleValue(-Double.MAX_VALUE, Integer.MIN_VALUE);
		this.readCell(position);
		currentTab.setPosition(position);
		
		tabIndex++;
	}
	
	private void readAlignment()
	{
		Alignment alignment = new Alignment(Integer.MIN_VALUE);
		this.readUfe(alignment.getUfe());
		alignment.setValue(this.getXmlHelperR().getInt("V", Integer.MIN_VALUE));

		currentTab.setAlignment(alignment);
	}
	
	private void readLeader()
	{
		this.readCell(currentTab.getLeader());
	}
}
