package com.aspose.diagram;

class UserWriter
{
	private User 		user;
	private XmlWriter	writer;
	
	UserWriter(User user, XmlWriter writer)
	{
		this.user = user;
		this.writer = writer;
	}
	
	void writeRow() throws Exception
	{
		writer.writeStartElement("Row");
		
		// LocalName and the universal name N are each written when not empty. Both names must be
		// non-null.
		if( user.getName().length() > 0 )
		{
			writer.writeOptionalStringAttribute("LocalName", user.getName() );
		}
		if( user.getNameU().length() > 0 )
		{
			writer.writeOptionalStringAttribute("N", user.getNameU() );
		}
		
		writer.writeBooleanAttribute("Del", user.getDel() );
		
		writeValue();
		writePrompt();
		
		// The row is closed once Del, Value and Prompt are written, as an empty element when neither
		// cell was written.
		writer.endEmptyElement();
	}
	
	void writeValue() throws Exception
	{
		writer.writeCellValueRaw("Value", user.getValue() );
	}
	
	void writePrompt() throws Exception
	{
		writer.writeCellText("Prompt", user.getPrompt() );
	}
}
