/*
 * Holds the client system globals after startup loads them and hands them out as an injection
 * provider. get() fails fast with IllegalStateException when called before set.
 */
package com.welvitro.ccollab.webclient;

import com.google.common.base.Preconditions;
import com.google.inject.Provider;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientSystemGlobals;

public class ClientSystemGlobalsProvider implements Provider<IUnversionedClientSystemGlobals> {
    private IUnversionedClientSystemGlobals systemGlobals;

    /**
     * Package-private; the startup code sets it once the server returns the globals.
     */
    void set(IUnversionedClientSystemGlobals systemGlobals) {
        this.systemGlobals = systemGlobals;
    }


    public boolean isInitialized() {
        return systemGlobals != null;
    }

    @Override
    public IUnversionedClientSystemGlobals get() throws IllegalStateException {
        Preconditions.checkState(systemGlobals != null, "Client system globals not loaded yet!");
        return systemGlobals;
    }
}
