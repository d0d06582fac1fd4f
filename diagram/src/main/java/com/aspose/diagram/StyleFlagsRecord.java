/*
 * Moves four style-property flags between a style record's data and its StyleProp: line, fill and
 * text enable, and hide-for-apply. On read, applyStyleFlags takes a 16-bit mask at byte 5 and
 * applies bits 0x01, 0x02, 0x04 and 0x08 to flag slots 0 to 3, comparing with the nearest parent
 * style. On write, writeRecordBody writes the same four flags in slot order.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ByteUtil;

/**
 * Reads and writes the style property flags of a style record.
 */
class StyleFlagsRecord extends RecordSection
{
	private StyleProp styleProp;
	private byte[] styleData;
	
	public StyleFlagsRecord(BinaryDocument document, StyleProp styleProp, ChunkRecord hostRecord)
	{
		super(document, hostRecord.getData(), styleProp.getOwner(), 7);
		this.styleProp = styleProp;
		this.styleData = hostRecord.getData();
	}
	
	
	@Override
	protected void applyStyleFlags() throws Exception 
	{
		short mask = ByteUtil.readShort(styleData, 5);
		StyleProp prop = findParentProp();
		
	    applyFlag(styleProp.getEnableLineProps().getUfe(), 
		    prop == null ? null : prop.getEnableLineProps().getUfe(), 0, mask, 0x01);
	    applyFlag(styleProp.getEnableFillProps().getUfe(), 
		    prop == null ? null : prop.getEnableFillProps().getUfe(), 1, mask, 0x02);
	    applyFlag(styleProp.getEnableTextProps().getUfe(), 
		    prop == null ? null : prop.getEnableTextProps().getUfe(), 2, mask, 0x04);
	    applyFlag(styleProp.getHideForApply().getUfe(), 
		    prop == null ? null : prop.getHideForApply().getUfe(), 3, mask, 0x08);
	}

	
	@Override
	protected void writeRecordBody() 
	{
		applyLineFlag();
		applyFillFlag();
		applyTextFlag();
		applyHideFlag();
	}
	
	/**
	 * Walks the fill-style chain starting at the current sheet's fill style and returns the first
	 * prop that is not inherited. If every prop is inherited it returns the last one, and it
	 * returns null when there is no style sheet or fill style.
	 */
	private StyleProp findParentProp()
	{
		StyleProp retVal = null;
		StyleSheet currentSheet = getContext().getStyleSheet() == null ? null : getContext().getStyleSheet().getFillStyle();
		
		while (currentSheet != null)
		{
			retVal = currentSheet.getStyleProp();
			if (!retVal.isInherited()) break;
			
			currentSheet = currentSheet.getFillStyle();
		}
		
		return retVal;
	}
	
	private void applyLineFlag()
	{
		writeFlag(styleProp.getEnableLineProps(), 0);
	}
	
	private void applyFillFlag()
	{
		writeFlag(styleProp.getEnableFillProps(), 1);
	}
	
	private void applyTextFlag()
	{
		writeFlag(styleProp.getEnableTextProps(), 2);
	}
	
	private void applyHideFlag()
	{
		writeFlag(styleProp.getHideForApply(), 3);
	}
}
