package com.aspose.diagram;

import com.aspose.diagram.runtime.system.collections.ListHelper;

/**
 * Adds lookup of an item's position in the underlying list.
 */
class IndexedCollection extends Collection {
    public int indexOfItem(DiagramItem item) {
        return ListHelper.indexOf(getList(), item);
    }
}
