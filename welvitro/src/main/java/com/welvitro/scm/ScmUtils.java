/*
 * Holds the fixed list of supported systems and the lookups around it. It maps tokens and ScmToken
 * values to systems and back, and sorts systems by name. requireScm is the entry point that turns
 * a chosen system and the user's options into a connected IScmClientConfiguration. The set of
 * systems with server-side changelists is worked out once, from each system's support flag, when
 * the class loads.
 */
package com.welvitro.scm;

import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.json.interfaces.review.materials.ScmToken;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.mercurial.MercurialSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.synergy.SynergySystem;
import com.welvitro.scm.impl.tfs.TfsSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ScmUtils {
    /**
     * Every version-control system this build has a back end for.
     */
    private static final List<IScmSystem> SYSTEMS = Collections.unmodifiableList(Arrays.<IScmSystem>asList(
            NoneSystem.INSTANCE, GitSystem.INSTANCE, SubversionSystem.INSTANCE, PerforceSystem.INSTANCE, ClearCaseSystem.INSTANCE,
            RtcSystem.INSTANCE, AccuRevSystem.INSTANCE, CvsSystem.INSTANCE, MercurialSystem.INSTANCE, MksSystem.INSTANCE,
            SynergySystem.INSTANCE, TfsSystem.INSTANCE));

    /**
     * The systems whose committed changelists can be read from the server.
     */
    public static final Set<IScmSystem> CHANGELIST_SCMS;

    static {
        // The LinkedHashSet keeps the systems in SYSTEMS order, so CHANGELIST_SCMS always lists
        // them in the same order. For example, AccuRev is included because it returns true, and
        // ClearCase is left out because it returns false.
        Set<IScmSystem> changelistScms = new LinkedHashSet<IScmSystem>();
        for (IScmSystem system : SYSTEMS)
            if (system.supportsSubmittedAtomicChangelists())
                changelistScms.add(system);
        CHANGELIST_SCMS = Collections.unmodifiableSet(changelistScms);
    }

    /**
     * Sorts by display name and ignores case, so "AccuRev" comes before "ClearCase". It sorts by
     * getName, not by token.
     */
    public static final Comparator<IScmSystem> COMPARATOR_BY_NAME = new Comparator<IScmSystem>() {
        @Override
        public int compare(IScmSystem a, IScmSystem b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private ScmUtils() {
    }

    /**
     * @return the system with this token (case ignored), or null when there is none
     */
    public static IScmSystem getScmSystemFromToken(String token) {
        // The first system in SYSTEMS whose token matches wins. A null token never matches,
        // because equalsIgnoreCase returns false for null.
        for (IScmSystem system : SYSTEMS)
            if (system.getToken().equalsIgnoreCase(token))
                return system;
        return null;
    }

    /**
     * The system a JSON request names; the token's name is the system's token.
     * @throws IllegalArgumentException when this build has no back end for it
     */
    public static IScmSystem getScmSystemFromCode(ScmToken token) {
        // The ScmToken constant's name is looked up while ignoring case, so an upper-case constant
        // such as ACCUREV finds the system whose token is "accurev".
        IScmSystem system = getScmSystemFromToken(token.name());
        if (system == null)
            throw new IllegalArgumentException("No version control back end for " + token);
        return system;
    }

    public static ScmToken getScmTokenFromSystem(IScmSystem system) {
        return ScmToken.valueOf(system.getToken().toUpperCase(Locale.ROOT));
    }

    /**
     * Connects to the system with the given options.
     * @throws ScmConfigurationException when no system is given or the options don't name a usable server
     */
    public static IScmClientConfiguration requireScm(IScmSystem system, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
            throws ScmConfigurationException, ScmCommunicationException {
        // This check comes before the options are validated, so a missing system is reported as a
        // configuration problem rather than an IllegalArgumentException.
        if (system == null)
            throw new ScmConfigurationException("No version control system is configured");
        // Validate.notNull throws IllegalArgumentException for null options. askUser and monitor
        // are passed on unchecked.
        Validate.notNull(options);
        return system.getClientConfiguration(options, askUser, monitor);
    }
}
