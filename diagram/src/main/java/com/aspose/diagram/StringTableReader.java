/*
 * Collects strings from the first child record of type 50 while the reader is built, one string
 * per child in child order, so a string's list index is the child's position.
 */
package com.aspose.diagram;

import java.util.ArrayList;
import com.aspose.diagram.support.ByteUtil;

class StringTableReader
{
    private RecordNode source;
    
    private ArrayList<String> strings = new ArrayList<String>();

    public StringTableReader(RecordNode section)
    {
        source = section;

        loadStrings();
    }
    
    ArrayList<String> getStrings()
    {
        return strings;
    }

    private void loadStrings()
    {
    	RecordNode stringList;
        //Just find the first matching list
        stringList = source.findChild(50);
        // Without such a child the list stays empty.
        if (stringList != null)
        {
            for (Object stringItemObj : stringList.getChildren())
            {
            	RecordNode stringItem = (RecordNode)stringItemObj;
                byte[] data = stringItem.getData().getBytes();

                String value = "";
                // Data of four bytes or fewer gives an empty string that still keeps the slot;
                // longer data is read from offset 4.
                if (data.length > 4)
                    value = ByteUtil.readString(data, 4);
                strings.add(value);
            }
        }
    }
}
