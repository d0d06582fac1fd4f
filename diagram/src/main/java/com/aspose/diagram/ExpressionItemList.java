package com.aspose.diagram;

import com.aspose.diagram.support.ListUtil;

/** 
 A list of expression items.
*/
class ExpressionItemList extends Collection {

    /** 
     Adds the specified item.
     
     @param item The item to add.
    */
    public int add(ExpressionItem item) {
        // Only ExpressionItem instances go in through this add, which get2's cast depends on.
        return ListUtil.add(getInnerList(), item);
    }

    /** 
     Gets the item at the specified index.
     
     @param index The index of the item to be returned.
     @return The expression item at the specified index.
    */
    public ExpressionItem get2(int index) {
        return (ExpressionItem) getInnerList().get(index);
    }
}
