/*
 * Makes two package-level engine-manager helpers public for tests in other packages; each call
 * forwards and keeps no state.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.IEngineManager;

/** Gives tests of other packages the engine manager over a new embedded database that EngineTest builds. */
public final class EngineTestAccess
{
    /**
     * Private so the class is used only through its static methods.
     */
    private EngineTestAccess()
    {
    }

    public static IEngineManager initializedEmbedded() throws Exception
    {
        return EngineTest.initializedEmbedded();
    }

    /** The same with a content store for file versions (ReviewContentTest.manager). */
    public static IEngineManager withContentStore() throws Exception
    {
        return ReviewContentTest.manager();
    }
}
