/*
 * Makes an administrator's review with one defect, then drives the defect's state through
 * CollabJSON7001 as two different users. After each permitted change it loads the defect again by
 * id to read the stored state.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.ccollab.service.api.v7001.ServiceException;

/**
 * The service API marks a defect fixed and open again for a user who may see its review, and
 * refuses a user who may not (here: the defect is in the test package, where a defect can be made).
 */
class Collab7001DefectStateTest
{
    @Test
    void fixedAndOpenAgain() throws Exception
    {
        final Engine engine = EngineTest.initializedEmbedded().acquire();
        // With review access limited to participants, guest, who has no part in the review, cannot
        // reach the defect, so the service throws for that user.
        engine.getSystemGlobals().setReviewAccessRestricted( ReviewAccess.PARTICIPANTS );
        final User admin = engine.userCreate( "lead" );
        admin.setIsAdministrator( true );
        admin.save();
        final User other = engine.userCreate( "guest" );
        final Review review = engine.reviewCreate( admin, "Defects" );
        // The defect sits in the conversation found or made for the whole review (OverallLocator),
        // not at a file or line.
        final Defect defect = new Defect( engine, engine.conversationFindOrCreate( review, null, OverallLocator.INSTANCE ), admin, "Leaks the reader" );
        // save(true) stores the defect so that it has the id the service calls look it up by.
        defect.save( true );

        new CollabJSON7001( engine, admin ).markDefectFixed( defect.getId() );
        assertEquals( DefectState.FIXED, engine.loadEngineObjectById( Defect.class, defect.getId() ).getState() );
        assertThrows( ServiceException.class, () -> new CollabJSON7001( engine, other ).markDefectOpen( defect.getId() ) );
        new CollabJSON7001( engine, admin ).markDefectOpen( defect.getId() );
        assertEquals( DefectState.OPEN, engine.loadEngineObjectById( Defect.class, defect.getId() ).getState() );
    }
}
