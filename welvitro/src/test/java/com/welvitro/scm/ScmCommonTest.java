/*
 * Checks the SCM helpers that do not depend on a back end. It covers how ScmConnectionParameters
 * pads, compares and hashes client-sent value lists. It also covers how ScmUtils maps tokens and
 * ScmToken codes to systems and refuses a configuration with no usable system.
 */
package com.welvitro.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.beans.NullAskUser;
import com.welvitro.collaborator.json.interfaces.review.materials.ScmToken;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

class ScmCommonTest {

    /** The server finds an Scm row by the values a client sends; shorter lists mean null values. */
    @Test
    void connectionParametersFromClientListsMatchByValue() {
        // The single value is padded with nulls to the five stored slots, and the stored sixth
        // value lies past them and does not count. Both objects therefore compare and hash as
        // equal.
        ScmConnectionParameters sent = ScmConnectionParameters.fromList(Arrays.asList("git@host:a.git"));
        ScmConnectionParameters stored = ScmConnectionParameters.fromList(Arrays.asList("git@host:a.git", null, null, null, null, "ignored"));
        assertEquals(stored, sent);
        assertEquals(stored.hashCode(), sent.hashCode());
        assertEquals(0, sent.compareTo(stored));
        assertNull(sent.getConfigB());
        // Even a null list yields all five slots.
        assertEquals(5, ScmConnectionParameters.fromList(null).asList().size());

        ScmConnectionParameters other = ScmConnectionParameters.fromList(Arrays.asList("git@host:a.git", "x"));
        assertNotEquals(sent, other);
        // A non-null second value sorts after null, so sent comes before other in both directions
        // of the comparison.
        assertTrue(sent.compareTo(other) < 0 && other.compareTo(sent) > 0);
    }

    @Test
    void systemsAreFoundByTokenAndNoneHasNoServer() {
        // Token lookup ignores case, and an unknown token gives null rather than an exception.
        assertSame(GitSystem.INSTANCE, ScmUtils.getScmSystemFromToken("GIT"));
        assertSame(NoneSystem.INSTANCE, ScmUtils.getScmSystemFromToken("none"));
        assertNull(ScmUtils.getScmSystemFromToken("nosuch"));
        // JSON requests name systems by ScmToken
        assertSame(SubversionSystem.INSTANCE, ScmUtils.getScmSystemFromCode(ScmToken.SUBVERSION));
        assertEquals(ScmToken.GIT, ScmUtils.getScmTokenFromSystem(GitSystem.INSTANCE));
        // Every ScmToken round-trips through its system, so both maps must stay in step whenever a
        // system is added.
        for (ScmToken token : ScmToken.values())
            assertEquals(token, ScmUtils.getScmTokenFromSystem(ScmUtils.getScmSystemFromCode(token)));
        // Git is among CHANGELIST_SCMS and the none system is not.
        assertTrue(ScmUtils.CHANGELIST_SCMS.contains(GitSystem.INSTANCE));
        assertTrue(!ScmUtils.CHANGELIST_SCMS.contains(NoneSystem.INSTANCE));

        // A null system and the none system are both refused with a configuration error.
        assertThrows(ScmConfigurationException.class,
                () -> ScmUtils.requireScm(null, new Options(null), NullAskUser.INSTANCE, new NullProgressMonitor()));
        assertThrows(ScmConfigurationException.class,
                () -> ScmUtils.requireScm(NoneSystem.INSTANCE, new Options(null), NullAskUser.INSTANCE, new NullProgressMonitor()));
    }
}
