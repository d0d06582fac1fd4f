/*
 * Keeps one FileObjectStore per folder path in a process-wide singleton. computeIfAbsent on a
 * concurrent map makes simultaneous first calls for the same path share a single store.
 */
package com.welvitro.ccollab.contentstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;

/**
 * Hands out the file-content store of a folder; every caller of the same folder shares one store.
 */
public final class ContentStoreFactory
{
    private static final ContentStoreFactory INSTANCE = new ContentStoreFactory();

    private final Map<String, ILargeObjectStore> stores = new ConcurrentHashMap<String, ILargeObjectStore>();

    private ContentStoreFactory()
    {
    }

    public static ContentStoreFactory getInstance()
    {
        return INSTANCE;
    }

    public ILargeObjectStore getObjectStore( String path )
    {
        // Keys are the path strings exactly as given, so two spellings of one folder yield two
        // separate stores.
        return stores.computeIfAbsent( path, FileObjectStore::new );
    }
}
