/*
 * Builds the properties of a CollabDiffConfigManifest that describes a diff between a before side
 * and an after side of a review, either for one pair of file versions or for two sets of versions.
 * Both public builders stamp the diff type, work out which Scm and changelists to use, and hand
 * everything to init. init fills the review, version, SCM and changelist keys, then puts
 * local-change placeholders into any SCM version key still unset. toStream writes a finished
 * manifest under a fixed header comment built from the current product's name and URL.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collab.filetypes.CollabDiffConfigManifest;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.util.commons.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class CollabDiffConfigManifestFactory
{
    /**
     * Fills the manifest's properties in a fixed order: per-file versions, then SCM and
     * changelists, then placeholders. The order matters because the changelist blocks only fill
     * SCM version keys that the version blocks left blank, and the placeholders only fill keys
     * still absent. scm, the changelists and the versions may each be null. review may not, and
     * because Properties rejects null values, the title and file paths written without
     * defaultString must also be non-null.
     */
    private static void init(CollabDiffConfigManifest manifest, Review review, Scm scm, Changelist beforeChangelist,
                             Changelist afterChangelist, Version beforeVersion, Version afterVersion)
    {
        Properties props = manifest.getProperties();

        props.setProperty("collab.diff.config.file.version",
                CollabDiffConfigManifest.COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE.toString());
        props.setProperty(CollabDiffConfigManifest.REVIEW_ID.key, review.getId().toString());
        props.setProperty(CollabDiffConfigManifest.REVIEW_TITLE.key, review.getTitle());

        if (beforeVersion != null)
        {
            props.setProperty(CollabDiffConfigManifest.BEFORE_VERSION_ID.key, CollabDiffConfigManifest.fixID(ObjectUtils.toString(beforeVersion.getId())));
            props.setProperty(CollabDiffConfigManifest.BEFORE_VERSION_CHANGE_TYPE.key, ObjectUtils.toString(beforeVersion.getChangeType()));
            // The local path is stored as an empty string when absent, and the file name is the
            // last path segment, so src/a/Foo.java gives Foo.java.
            props.setProperty(CollabDiffConfigManifest.BEFORE_VERSION_FILE_PATH.key, beforeVersion.getFilePath());
            props.setProperty(CollabDiffConfigManifest.BEFORE_VERSION_LOCAL_FILE_PATH.key, StringUtils.defaultString(beforeVersion.getLocalFilePath()));
            props.setProperty(CollabDiffConfigManifest.BEFORE_VERSION_FILE_NAME.key, FilenameUtils.getName(beforeVersion.getFilePath()));
            // SCM version strings for this side are written only when the version has a changelist
            // that is submitted, or is local under the MksSystem instance. Otherwise the keys stay
            // unset, to be filled later from the changelist or the placeholders.
            if (beforeVersion.getChangelist() != null &&
                    (!beforeVersion.getChangelist().isLocal() || (scm != null && MksSystem.INSTANCE.equals(scm.getScmSystem()))))
            {
                props.setProperty(CollabDiffConfigManifest.BEFORE_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeVersion.getScmVersion()));
                props.setProperty(CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeVersion.getFormattedScmVersion()));
            }
        }
        // Mirrors the before block for the after version, under the same changelist condition.
        if (afterVersion != null)
        {
            props.setProperty(CollabDiffConfigManifest.AFTER_VERSION_ID.key, CollabDiffConfigManifest.fixID(ObjectUtils.toString(afterVersion.getId())));
            props.setProperty(CollabDiffConfigManifest.AFTER_VERSION_CHANGE_TYPE.key, ObjectUtils.toString(afterVersion.getChangeType()));
            props.setProperty(CollabDiffConfigManifest.AFTER_VERSION_FILE_PATH.key, afterVersion.getFilePath());
            props.setProperty(CollabDiffConfigManifest.AFTER_VERSION_LOCAL_FILE_PATH.key, StringUtils.defaultString(afterVersion.getLocalFilePath()));
            props.setProperty(CollabDiffConfigManifest.AFTER_VERSION_FILE_NAME.key, FilenameUtils.getName(afterVersion.getFilePath()));
            if (afterVersion.getChangelist() != null &&
                    (!afterVersion.getChangelist().isLocal() || (scm != null && MksSystem.INSTANCE.equals(scm.getScmSystem()))))
            {
                props.setProperty(CollabDiffConfigManifest.AFTER_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterVersion.getScmVersion()));
                props.setProperty(CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterVersion.getFormattedScmVersion()));
            }
        }

        if (scm != null)
        {
            props.setProperty(CollabDiffConfigManifest.SCM_ID.key, ObjectUtils.toString(scm.getId()));
            props.setProperty(CollabDiffConfigManifest.SCM_TITLE.key, scm.getTitle());

            IScmSystem scmSystem = scm.getScmSystem();
            // Name and token are written only when the Scm reports a system; the changelist blocks
            // below also need that system.
            if (scmSystem != null)
            {
                props.setProperty(CollabDiffConfigManifest.SCM_SCMSYSTEM_NAME.key, scmSystem.getName());
                props.setProperty(CollabDiffConfigManifest.SCM_SCMSYSTEM_TOKEN.key, scmSystem.getToken());
            }

            // All five connection settings are written, with an absent value stored as an empty
            // string. connectionParams is read without a check, so any Scm passed in here needs
            // connection parameters.
            IScmConnectionParameters connectionParams = scm.getConnectionParams();
            props.setProperty(CollabDiffConfigManifest.SCM_CONFIG_A.key, StringUtils.defaultString(connectionParams.getConfigA()));
            props.setProperty(CollabDiffConfigManifest.SCM_CONFIG_B.key, StringUtils.defaultString(connectionParams.getConfigB()));
            props.setProperty(CollabDiffConfigManifest.SCM_CONFIG_C.key, StringUtils.defaultString(connectionParams.getConfigC()));
            props.setProperty(CollabDiffConfigManifest.SCM_CONFIG_D.key, StringUtils.defaultString(connectionParams.getConfigD()));
            props.setProperty(CollabDiffConfigManifest.SCM_CONFIG_E.key, StringUtils.defaultString(connectionParams.getConfigE()));

            // A changelist is described only when the system supports atomic changelists of its
            // kind: a local changelist needs local support and a submitted one needs submitted
            // support. For example, a submitted changelist on a system without submitted atomic
            // changelists writes no changelist keys.
            if (beforeChangelist != null && scmSystem != null &&
                    ((beforeChangelist.isLocal() && scmSystem.supportsLocalAtomicChangelists()) ||
                            (!beforeChangelist.isLocal() && scmSystem.supportsSubmittedAtomicChangelists())))
            {
                props.setProperty(CollabDiffConfigManifest.BEFORE_CHANGELIST_ID.key, CollabDiffConfigManifest.fixID(ObjectUtils.toString(beforeChangelist.getId())));
                props.setProperty(CollabDiffConfigManifest.BEFORE_CHANGELIST_AUTHOR.key, StringUtils.defaultString(beforeChangelist.getAuthor()));
                props.setProperty(CollabDiffConfigManifest.BEFORE_CHANGELIST_COMMENT.key, StringUtils.defaultString(beforeChangelist.getComment()));
                props.setProperty(CollabDiffConfigManifest.BEFORE_CHANGELIST_DATE.key, ObjectUtils.toString(beforeChangelist.getDate()));
                // Changelist identifiers are only a fallback: they fill the formatted and raw SCM
                // version keys when those are blank or absent, so a non-blank per-file SCM version
                // from the version block is kept.
                if (StringUtils.isBlank(props.getProperty(CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key)))
                    props.setProperty(CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeChangelist.getFormattedIdentifier()));
                if (StringUtils.isBlank(props.getProperty(CollabDiffConfigManifest.BEFORE_SCM_VERSION.key)))
                    props.setProperty(CollabDiffConfigManifest.BEFORE_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeChangelist.getScmIdentifier()));
            }
            // Same support rule and fallback as the before changelist, applied to the after side.
            if (afterChangelist != null && scmSystem != null &&
                    ((afterChangelist.isLocal() && scmSystem.supportsLocalAtomicChangelists()) ||
                            (!afterChangelist.isLocal() && scmSystem.supportsSubmittedAtomicChangelists())))
            {
                props.setProperty(CollabDiffConfigManifest.AFTER_CHANGELIST_ID.key, CollabDiffConfigManifest.fixID(ObjectUtils.toString(afterChangelist.getId())));
                props.setProperty(CollabDiffConfigManifest.AFTER_CHANGELIST_AUTHOR.key, StringUtils.defaultString(afterChangelist.getAuthor()));
                props.setProperty(CollabDiffConfigManifest.AFTER_CHANGELIST_COMMENT.key, StringUtils.defaultString(afterChangelist.getComment()));
                props.setProperty(CollabDiffConfigManifest.AFTER_CHANGELIST_DATE.key, ObjectUtils.toString(afterChangelist.getDate()));
                if (StringUtils.isBlank(props.getProperty(CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key)))
                    props.setProperty(CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterChangelist.getFormattedIdentifier()));
                if (StringUtils.isBlank(props.getProperty(CollabDiffConfigManifest.AFTER_SCM_VERSION.key)))
                    props.setProperty(CollabDiffConfigManifest.AFTER_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterChangelist.getScmIdentifier()));
            }
        }

        // Any side that still has no SCM version key, because no version or changelist qualified,
        // gets a fixed local-changes placeholder. containsKey is used rather than isBlank, so a
        // key that is already present stays, even if its value is blank.
        if (!props.containsKey(CollabDiffConfigManifest.BEFORE_SCM_VERSION.key))
        {
            props.setProperty(CollabDiffConfigManifest.BEFORE_SCM_VERSION.key, "baselocalchanges");
            props.setProperty(CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key, "Base Local Changes");
        }
        if (!props.containsKey(CollabDiffConfigManifest.AFTER_SCM_VERSION.key))
        {
            props.setProperty(CollabDiffConfigManifest.AFTER_SCM_VERSION.key, "localchanges");
            props.setProperty(CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key, "Local Changes");
        }
    }

    /**
     * Builds a multi-file manifest. An Scm is kept only when the loop below finds the versions
     * agree on it, and changelists are then chosen per side in the same way. No single versions
     * are passed to init, so the SCM version keys come only from changelists or the placeholders.
     */
    public static CollabDiffConfigManifest createFromMultipleVersions(Review review, Set<Version> beforeVersions, Set<Version> afterVersions)
    {
        CollabDiffConfigManifest manifest = new CollabDiffConfigManifest();
        Properties props = manifest.getProperties();
        props.setProperty("external.diff.type", "multiple files");

        // Use an SCM only if all versions share the same one
        Scm scm = null;
        // Sets.union is a view over both sets, so a version that is in both sets is visited once.
        Iterator<Version> iterator = Sets.union(beforeVersions, afterVersions).iterator();
        while (iterator.hasNext())
        {
            Version version = iterator.next();
            Changelist versionChangelist = version.getChangelist();
            Scm versionScm = versionChangelist == null ? null : versionChangelist.getScm();
            // Comparison starts only after a non-null Scm has been seen. From then on, the first
            // version with a different Scm, or with none, clears scm and stops the scan.
            if (scm != null && !scm.equals(versionScm))
            {
                scm = null;
                break;
            }
            scm = versionScm;
        }

        Changelist beforeChangelist = null;
        Changelist afterChangelist = null;

        // Without a common Scm both changelists stay null, and init writes only the review keys
        // and the placeholders.
        if (scm != null)
        {
            // Use a changelist only if all versions on that side share it
            for (Version version : afterVersions)
            {
                Changelist changelist = version.getChangelist();
                // Once a changelist is held, the first version with a different changelist, or
                // with none, clears it and stops the scan. The two sides are scanned independently
                // of each other.
                if (afterChangelist != null && !afterChangelist.equals(changelist))
                {
                    afterChangelist = null;
                    break;
                }
                afterChangelist = changelist;
            }

            for (Version version : beforeVersions)
            {
                Changelist changelist = version.getChangelist();
                if (beforeChangelist != null && !beforeChangelist.equals(changelist))
                {
                    beforeChangelist = null;
                    break;
                }
                beforeChangelist = changelist;
            }
        }

        // Passing null versions skips init's per-version blocks entirely.
        init(manifest, review, scm, beforeChangelist, afterChangelist, null, null);

        return manifest;
    }

    /**
     * Builds a single-file manifest; both versions must be non-null, since their changelists are
     * read directly. The Scm is used only when the two sides' Scm values compare equal and is null
     * otherwise. With no Scm, no SCM or changelist keys are written, and each side's SCM version
     * comes from its own version block or from a placeholder.
     */
    public static CollabDiffConfigManifest for2Versions(Review review, Version before, Version after)
    {
        CollabDiffConfigManifest manifest = new CollabDiffConfigManifest();
        Properties props = manifest.getProperties();
        props.setProperty("external.diff.type", "single file");

        Changelist beforeChangelist = before.getChangelist();
        Changelist afterChangelist = after.getChangelist();
        Scm s1 = beforeChangelist == null ? null : beforeChangelist.getScm();
        Scm s2 = afterChangelist == null ? null : afterChangelist.getScm();
        Scm scm = ObjectUtils.equals(s1, s2) ? s1 : null;

        init(manifest, review, scm, beforeChangelist, afterChangelist, before, after);

        return manifest;
    }

    /**
     * Header written above every streamed manifest. It is built once, when the class is
     * initialised, from the current product's name and URL.
     */
    private static final String COLLAB_DIFF_FILE_COMMENT = Product.current.getProductName() +
            " External Diff Configuration file - This file is meant to be read with the " +
            Product.current.getProductName() + " Client " +
            "which can be downloaded for free from " + Product.current.getProductUrl();

    public static void toStream(CollabDiffConfigManifest manifest, OutputStream stream) throws IOException
    {
        manifest.toStream(stream, COLLAB_DIFF_FILE_COMMENT);
    }

}
