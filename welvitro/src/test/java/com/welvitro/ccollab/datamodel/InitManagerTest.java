/*
 * Checks first-run activation through the engine's init manager, each test on its own initialized
 * embedded engine from EngineTest. A refused licence code must throw ServiceException and leave
 * the stored licence code null, as it was before the call. A successful activation with "free" and
 * a null code makes a second activation fail with the product name followed by "has already been
 * initialized".
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * Codes that the licence check refuses fail the first-run activation, and no licence is stored; an activated server refuses
 * another.
 */
class InitManagerTest
{
    @Test
    void refusedCodesStoreNothing() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        assertNull( LicenseManager.getStoredLicenseCode( engine ) );

        // The licence check refuses this code, so the call throws before anything is stored, which
        // the null check below confirms.
        assertThrows( ServiceException.class, () -> engine.getInitManager().activateProductFirstRun( "trial", "not-a-license-code" ) );

        assertNull( LicenseManager.getStoredLicenseCode( engine ) );
    }

    /** The starter page compares the refusal with its sentence to offer the way to the main screen. */
    @Test
    void anActivatedServerRefusesWithTheStarterPagesSentence() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        // This first activation must succeed with a null code, so the refusal asserted next can
        // only come from the server already being activated.
        engine.getInitManager().activateProductFirstRun( "free", null );

        assertEquals( Product.current.getProductName() + " has already been initialized",
                      assertThrows( ServiceException.class, () -> engine.getInitManager().activateProductFirstRun( "free", null ) ).getMessage() );
    }
}
