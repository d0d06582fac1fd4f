/*
 * add returns the size minus one after appending, which is the new item's index for lists that
 * append at the end. indexOf gives -1 when the item is absent.
 */
package com.aspose.diagram.support;

import java.util.List;

/**
 * List helpers in the manner of the .NET IList API.
 */
public final class ListUtil {

    private ListUtil() {
    }

    /**
     * Appends the item and returns the index it was put at.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int add(List list, Object item) {
        list.add(item);
        return list.size() - 1;
    }

    @SuppressWarnings("rawtypes")
    public static int indexOf(List list, Object item) {
        return list.indexOf(item);
    }
}
