/*
 * Finds or creates the changelist and file version records that a JSON-RPC review request names.
 * getChangelist and getVersion first try to load an existing record by the id in the descriptor.
 * When nothing loads, they create a new record through the Engine from the descriptor's commit and
 * file data. findPreviousFileVersion chains the two to build a previous version and then links it
 * to an earlier version that LocalFileVersion finds in the review. That lookup consults a
 * TempVersionsStorage, which createTempVersionsStorage can fill from all of the review's versions.
 */
package com.welvitro.ccollab.jsonrpc.impl.utils;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.ccollab.datamodel.utils.LocalFileVersion;
import com.welvitro.ccollab.datamodel.utils.TempVersionsStorage;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.review.materials.BaseVersionDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.CommitInfo;
import com.welvitro.collaborator.json.interfaces.review.materials.PreviousVersionDescriptor;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.utils.Hashing;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class ReviewServiceHelper {
    /**
     * Builds a new changelist from commit metadata and fills any gaps: a null commitInfo becomes
     * an empty one, a null date becomes the current time, a blank author becomes the user's login
     * and a blank comment becomes "".
     */
    private static Changelist createChangelistData(Engine engine, Scm scm, CommitInfo commitInfo, User user) {
        if(commitInfo==null) commitInfo = JsonUtils.create(CommitInfo.class);
        String guid;
        // isLocal is a Boolean, so the null check avoids an unboxing NullPointerException; only an
        // explicit true gets a fresh GUID, while false or null passes a null guid.
        if (commitInfo.isLocal() != null && commitInfo.isLocal()) {
            guid = Hashing.getGuid();
        } else {
            guid = null;
        }
        Date date = commitInfo.getDate() == null ? new Date() : commitInfo.getDate();
        String author = StringUtils.isBlank(commitInfo.getAuthor()) ? user.getLogin() : commitInfo.getAuthor();
        String comment = StringUtils.isBlank(commitInfo.getComment()) ? "" : commitInfo.getComment();
        // The SCM id and host GUID are passed through as given, even when they are null.
        return engine.changelistCreate(commitInfo.getScmId(), scm, guid, date, author, comment, commitInfo.getHostGuid());
    }

    /**
     * Returns null when the id is null; otherwise it returns whatever the engine loads for that
     * id.
     */
    private static Changelist findChangeList(Engine engine, Integer changelistId) {
        Changelist resultChangelist=null;
        if (changelistId != null) {
            resultChangelist = engine.loadEngineObjectById(Changelist.class, changelistId);
        }
        return resultChangelist;
    }

    /**
     * The descriptor's id takes priority: if it loads a changelist, scm, user and commitInfo are
     * ignored and nothing is created. The descriptor itself must be non-null, because its id is
     * read unconditionally.
     */
    public static Changelist getChangelist(Engine engine, ChangelistDescriptor changelistDescriptor, User user, Scm scm, CommitInfo commitInfo) {
        Changelist resultChangelist = findChangeList(engine, changelistDescriptor.getChangelistId());
        if(resultChangelist!=null) return resultChangelist;

        return createChangelistData(engine, scm, commitInfo, user);
    }

    private static Version findVersion(Engine engine, Integer versionId) {
        Version result = null;
        if (versionId != null) {
            result = engine.loadEngineObjectById(Version.class, versionId);
        }
        return result;
    }

    /**
     * The descriptor's action and source enums are mapped to the datamodel enums by constant name,
     * so a name with no matching constant makes valueOf throw IllegalArgumentException; a null
     * value maps to UNKNOWN.
     */
    private static Version createVersionData(Engine engine, Integer changelistId, Integer fileId,
                                             BaseVersionDescriptor versionDescriptor, String path) {
        ChangeType changeType = versionDescriptor.getAction() == null ? ChangeType.UNKNOWN : ChangeType.valueOf(versionDescriptor.getAction().name());
        FileSource fileSource = versionDescriptor.getSource() == null ? FileSource.UNKNOWN : FileSource.valueOf(versionDescriptor.getSource().name());

        Version version = engine.versionCreateWithMd5(
                changelistId, fileId, path, versionDescriptor.getLocalPath(),
                versionDescriptor.getScmVersionName(), changeType,
                fileSource, versionDescriptor.getMd5());
        version.setContentByMd5(versionDescriptor.getMd5(), true);
        CommitInfo ci = versionDescriptor.getCommitInfo();
        // Only a non-null commit date from the descriptor replaces the check-in date; otherwise
        // the value set at creation stays.
        if (ci != null) {
            Date checkinDate = ci.getDate();
            if (checkinDate != null) {
                version.setCheckinDate(checkinDate);
            }
        }
        return version;
    }

    /**
     * The SCM path takes priority and the local path is the fallback; for example, scmPath " "
     * with localPath "src/A.java" gives the path "src/A.java".
     */
    private static Version createVersionData(ServiceImpl service, Integer changelistId, Integer fileId, BaseVersionDescriptor versionDescriptor) {
        String path;
        if (StringUtils.isBlank(versionDescriptor.getScmPath())) {
            path = versionDescriptor.getLocalPath();
        } else {
            path = versionDescriptor.getScmPath();
        }
        // When both paths are blank, the error is reported through the service as
        // InvalidFieldValue.
        if (StringUtils.isBlank(path)) {
            service.returnError("InvalidFieldValue", "scmPath is null and no localPath was specified");
        }
        return createVersionData(service.getEngine(), changelistId, fileId, versionDescriptor, path);

    }

    /**
     * An existing version found by id is reused, but its content is still reset from the
     * descriptor's md5. Otherwise a new version is created in the given changelist under fileId.
     */
    public static Version getVersion(ServiceImpl service, Changelist changelist, Integer fileId, BaseVersionDescriptor baseVersionDescriptor) {
        Version resultVersion = findVersion(service.getEngine(), baseVersionDescriptor.getVersionId());
        if(resultVersion!=null) {
            resultVersion.setContentByMd5(baseVersionDescriptor.getMd5(), true);
            return resultVersion;
        }

        return createVersionData(service, changelist.getId(), fileId, baseVersionDescriptor);
    }
    /**
     * Resolves the changelist from the shared descriptor using the previous version's own commit
     * info, then resolves the version under file id 0.
     */
    private static Version createPreviousVersion(ServiceImpl service, ChangelistDescriptor changeDescriptor, Scm scm, PreviousVersionDescriptor ver,
                                                 User currentUser, TempVersionsStorage tempVersionsStorage) {
        CommitInfo commitInfo = ver.getCommitInfo();
        Changelist previousChangelist = ReviewServiceHelper.getChangelist(service.getEngine(), changeDescriptor, currentUser, scm, commitInfo);
        return ReviewServiceHelper.getVersion(service, previousChangelist, 0, ver);
    }

    /**
     * With a previous-version descriptor, this builds or loads that version and links it to an
     * earlier version from the review for scmPath, if one exists. Without a descriptor, only an
     * scm whose provider equals NoneSystem's token (case-insensitively) gets a path-based lookup;
     * any other provider yields null.
     */
    public static Version findPreviousFileVersion(ServiceImpl service, ChangelistDescriptor changeDescriptor, Scm scm, PreviousVersionDescriptor previousVer,
                                                  User currentUser, Review review, String scmPath, TempVersionsStorage tempVersionsStorage) {
        Version result = null;
        if (previousVer != null) {
            result = createPreviousVersion(service, changeDescriptor, scm, previousVer, currentUser, tempVersionsStorage);
            if (result != null) {
                Version existingPreviousVersion = LocalFileVersion.findPreviousFileVersion(review, scmPath, tempVersionsStorage, result.getId());
                if (existingPreviousVersion != null) {
                    result.setPreviousVersion(existingPreviousVersion);
                }
            }
        } else {
            // scm must be non-null on this branch, because its provider is read directly.
            if (NoneSystem.INSTANCE.getToken().equalsIgnoreCase(scm.getProvider())) {
                result = LocalFileVersion.findPreviousFileVersion(review, scmPath);
            }
        }
        return result;
    }

    /**
     * Adds every version of the review, including previous ones, to a new storage, one addVersion
     * call each, in the review's iteration order.
     */
    public static TempVersionsStorage createTempVersionsStorage(Review review) {
        TempVersionsStorage tempVersionsStorage = new TempVersionsStorage();
        for (Version version : review.getAllVersionsWithPrevious()) {
            tempVersionsStorage.addVersion(version);
        }
        return tempVersionsStorage;
    }

}
