/*
 * Makes two changelists in one SCM with identifiers pending-41 and pending-42, and renames
 * pending-41 to 1041 through the engine. It then loads both again by id, so the check reads stored
 * values and sees that only the named one changed.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.utils.Hashing;

/**
 * A submitted pending change: the changelists of the SCM with the old number get the new one, read
 * again after the update; other numbers stay.
 */
class ChangelistIdentifierUpdateTest
{
    @Test
    void oldNumberBecomesTheNewOne() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        // A NoneSystem SCM with no connection parameters is enough to own changelists here.
        final Scm scm = engine.scmByServerConfiguration( NoneSystem.INSTANCE, ScmConnectionParameters.fromList( Collections.emptyList() ) );
        final Changelist pending = engine.changelistCreate( "pending-41", scm, Hashing.getGuid(), new Date(), "alice", "pending", null );
        final Changelist other = engine.changelistCreate( "pending-42", scm, Hashing.getGuid(), new Date(), "alice", "other", null );

        // The update is keyed by SCM and old identifier, so pending-42 in the same SCM must keep
        // its identifier.
        engine.changelistScmIdentifierUpdate( scm, "pending-41", "1041" );

        assertEquals( "1041", engine.loadEngineObjectById( Changelist.class, pending.getId() ).getScmIdentifier() );
        assertEquals( "pending-42", engine.loadEngineObjectById( Changelist.class, other.getId() ).getScmIdentifier() );
    }
}
