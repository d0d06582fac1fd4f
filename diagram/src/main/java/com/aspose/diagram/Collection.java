/*
 * Raw-typed base for lists. getInnerList and getList return the same live ArrayList, so anything a
 * subclass adds through either shows in getCount, clear and iteration. The iterator is ArrayList's
 * fail-fast one.
 */
package com.aspose.diagram;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base of the typed lists: keeps the items in an inner list that subclasses add to and read from.
 */
class Collection implements Iterable {

    private ArrayList innerList = new ArrayList();

    protected ArrayList getInnerList() {
        return innerList;
    }

    protected ArrayList getList() {
        return innerList;
    }

    public int getCount() {
        return innerList.size();
    }

    public void clear() {
        innerList.clear();
    }

    @Override
    public Iterator iterator() {
        return innerList.iterator();
    }
}
