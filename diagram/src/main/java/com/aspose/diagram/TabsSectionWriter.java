/*
 * Reads the stored per-tab flags from a record and applies them to each tab's position, alignment
 * and leader. For comparison it passes the tab of the previous collection that has the same IX.
 * Nothing is read when the collection is empty.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ByteUtil;

/**
 * Persistence adapter for tab section rows.
 */
 class TabsSectionWriter extends CollectionRecordSection
{
	public TabsSectionWriter(BinaryDocument document, TabCollection collection, ChunkRecord hostRecord)
	{
		super(document, collection, hostRecord, 29);
	}

	@Override
	protected void applyStyleFlags() throws Exception
	{
	    if (this.getCollection().getCount() == 0)
	        return;
	
	    // Each tab uses three flag bits: position, alignment, leader
	    int dwFlags = (ByteUtil.readInt(this.getData(),25) >> 1);
	
	    TabCollection prevRec = this.getPreviousCollection();
	
	    // The 32-bit value at byte 25 is shifted right one bit, then tab i gets that value shifted
	    // by 3i. For i = 1, position, alignment and leader get masks 0x01, 0x02 and 0x04 over
	    // dwFlags >> 3, that is bits 3, 4 and 5, with slots 5, 4 and 6.
	    for (int i = 0; i < this.getCollection().getCount(); i++)
	    {
	    	Tab tab = this.getCollection().get(i);			
			Tab prevTab = prevRec == null ? null : prevRec.getByIX(tab.getIX());
			
			//Tab
			this.applyFlag(
				tab.getPosition().getUfe(), 
                prevTab == null ? null : prevTab.getPosition().getUfe(), 
                2 + 3 * i, 
				dwFlags >> (3 * i),
                0x01
            );
				
            this.applyFlag(
				tab.getAlignment().getUfe(), 
	            prevTab == null ? null : prevTab.getAlignment().getUfe(), 
	            1 + 3 * i,
	            dwFlags >> (3 * i),
	            0x02
            );
            
            this.applyFlag(
				tab.getLeader().getUfe(), 
	            prevTab == null ? null : prevTab.getLeader().getUfe(), 
	            3 + 3 * i, 
	            dwFlags >> (3 * i),
	            0x04
            );
	    }
	}
}
