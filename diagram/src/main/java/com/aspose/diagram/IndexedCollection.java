/*
 * Finds an item's position in the collection's backing list through ListUtil.indexOf.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ListUtil;

class IndexedCollection extends Collection {
    public int indexOfItem(DiagramItem item) {
        return ListUtil.indexOf(getList(), item);
    }
}
