/*
 * Serves review file versions as a zip archive for an external diff viewer, and builds the
 * relative URLs and HTML link that request it. service reads version, changelist and review ids,
 * loads each object and checks that the current user may see its content. It then writes either a
 * plain-text error or a zip holding a manifest entry followed by the before and after file
 * contents. Changelist ids are turned into before and after version sets by getVersionsToDiff, and
 * these replace any versions named directly. The URL builders and service share the parameter name
 * constants, so both sides must agree on them.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelist;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalChangelistFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.collab.filetypes.CollabDiffConfigManifest;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ExternalDiffConfigServlet extends HttpServlet {
  private static final long serialVersionUID = -2565729794935198439L;

  /**
   * The URLs built here are relative and begin with this name, with no leading slash.
   */
  private static final String SERVLET_NAME = "externaldiff";
  /**
   * These names are shared by the URL builders and service, so a change here alters both the links
   * produced and the parameters read.
   */
  private static final String REVIEW_ID_PARAM = "reviewid";
  private static final String BEFORE_VERSION_ID_PARAM = "beforeversionid";
  private static final String AFTER_VERSION_ID_PARAM = "afterversionid";
  private static final String CHANGELIST_ID_PARAM = "changelistid";

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      // Runs before any engine lookup, and the closeSession call in the finally block ends the
      // session even when a later step throws.
      CollabReusable.init(request);

      String errorMessage = null;
      // An empty set stands for a side with nothing to show, for example an after side left out
      // because the file was deleted.
      Set<Version> beforeVersions = Collections.emptySet();
      Set<Version> afterVersions = Collections.emptySet();
      Review review = null;

      String beforeVersionId = request.getParameter(BEFORE_VERSION_ID_PARAM);
      String afterVersionId = request.getParameter(AFTER_VERSION_ID_PARAM);
      String[] changelistIds = request.getParameterValues(CHANGELIST_ID_PARAM);
      String reviewId = request.getParameter(REVIEW_ID_PARAM);

      if (StringUtils.isNotBlank(beforeVersionId)) {
        // An id that names no Version gives a null result and an error; a found version must still
        // pass the content access check before it is used.
        Version version = CollabReusable.getEngine(request).loadEngineObjectById(Version.class, NumberUtils.parseInteger(beforeVersionId, 0));
        if (version == null) {
          errorMessage = "error: invalid before version"; 
        } else {
          String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(version, request);
          if (whyNotAllowed != null) {
            errorMessage = whyNotAllowed;
          } else {
            beforeVersions = Collections.singleton(version);
          }
        }
      }
      
      if (StringUtils.isNotBlank(afterVersionId)) {
        Version version = CollabReusable.getEngine(request).loadEngineObjectById(Version.class, NumberUtils.parseInteger(afterVersionId, 0));
        if (version == null) {
          errorMessage = "error: invalid after version"; 
        } else {
          String whyNotAllowed = CollabUtils.getWhyNotAllowedToAccessVersionContent(version, request);
          if (whyNotAllowed != null) {
            errorMessage = whyNotAllowed;
          } else {
            afterVersions = Collections.singleton(version);
          }
        }
      }
      
      // The review id is required: without a loaded and visible review, the check further down
      // rejects the request even when both version ids are valid.
      if (reviewId != null) {
        review = CollabReusable.getEngine(request).loadEngineObjectById(Review.class, NumberUtils.parseInteger(reviewId, 0));
        if (review == null) {
          errorMessage = "error: invalid review";
        } else if (review.whyIsNotAllowedToAccessContent(CollabReusable.getCurrentUser()) != null) {
          // A review the user may not see is dropped, so the request ends as an invalid one.
          errorMessage = review.whyIsNotAllowedToAccessContent(CollabReusable.getCurrentUser());
          review = null;
        }
      }
      
      // Changelist ids are used only together with a valid review, and the loop stops at the first
      // id that loads nothing or fails the access check.
      if (changelistIds != null && review != null) {
        List<Changelist> changelists = new ArrayList<Changelist>(changelistIds.length);
        for (String changelistId : changelistIds) {
          Changelist changelist =
            CollabReusable.getEngine(request).loadEngineObjectById(Changelist.class, NumberUtils.parseInteger(changelistId, 0));
          if (changelist == null) {
            errorMessage = "error: invalid changelist";
            break;
          } else {
            errorMessage = CollabUtils.getWhyNotAllowedToAccessChangelistContent(changelist, request);
            if (errorMessage != null) {
              break;
            } else {
              changelists.add(changelist);  
            }
          }
        }
        // When every changelist is accepted, the computed sets replace any versions named by the
        // version id parameters.
        if (errorMessage == null) {
          Pair<Set<Version>, Set<Version>> versions = getVersionsToDiff(review, CollabReusable.getCurrentUser(), changelists);
          beforeVersions = versions.getA();
          afterVersions = versions.getB();
        }
      }

      if (review == null || beforeVersions == null || afterVersions == null) {
        errorMessage = "Invalid request.";
      }

      if (errorMessage != null) {
        // send error message back
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "");
        response.getOutputStream().write(errorMessage.getBytes(StandardCharsets.UTF_8));
      }
      else {
        response.setContentType("application/vnd.smartbear.cc-diff");
        ServletUtils.setNoCache(response);

        // Exactly one version per side gives a single-file archive. Any other count, such as an
        // empty after side for a deleted file, uses the directory layout below. For reviewid=7,
        // beforeversionid=12 and afterversionid=15 the name is File-7_12_15.collabdiff.
        if (beforeVersions.size() == 1 && afterVersions.size() == 1) {
          Version beforeVersion = WelvitroUtils.getFirstObject(beforeVersions);
          Version afterVersion = WelvitroUtils.getFirstObject(afterVersions);
          StringBuilder fileName = new StringBuilder("File-");
          fileName.append(review.getId());
          fileName.append("_");
          fileName.append(beforeVersion.getId());
          fileName.append("_");
          fileName.append(afterVersion.getId());
          fileName.append(".collabdiff");
          response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\";");

          // The zip wraps the response stream directly; finish writes the end of the archive
          // without closing the servlet stream, which is flushed at the end.
          ZipOutputStream zipFile = new ZipOutputStream(response.getOutputStream());

          CollabDiffConfigManifest manifest = CollabDiffConfigManifestFactory.for2Versions(review, beforeVersion, afterVersion);

          // The manifest entry comes first, and its before and after paths decide where the two
          // file entries are stored.
          zipFile.putNextEntry(new ZipEntry("collabdiff.mf"));
          CollabDiffConfigManifestFactory.toStream(manifest, zipFile);
          zipFile.closeEntry();

          addVersionToZip(zipFile, beforeVersion, manifest.getBeforePathInZip());
          addVersionToZip(zipFile, afterVersion, manifest.getAfterPathInZip());
          zipFile.finish();
        }
        else {
          // For reviewid=7 this gives Files-7.collabdiff, with one file per version under the
          // manifest's before and after directories.
          String fileName = "Files-" + review.getId() + ".collabdiff";
          response.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\";");

          ZipOutputStream zipFile = new ZipOutputStream(response.getOutputStream());

          CollabDiffConfigManifest manifest = CollabDiffConfigManifestFactory.createFromMultipleVersions(review, beforeVersions, afterVersions);

          // write the manifest file to the zip file
          zipFile.putNextEntry(new ZipEntry("collabdiff.mf"));
          CollabDiffConfigManifestFactory.toStream(manifest, zipFile);
          zipFile.closeEntry();

          // create the before and after directories and add the files
          // the directory entries end with "/" to mark them as directories in the Zip format
          zipFile.putNextEntry(new ZipEntry(manifest.getBeforePathInZip() + "/"));
          zipFile.write(ArrayUtils.EMPTY_BYTE_ARRAY);
          zipFile.closeEntry();
          zipFile.putNextEntry(new ZipEntry(manifest.getAfterPathInZip() + "/"));
          zipFile.write(ArrayUtils.EMPTY_BYTE_ARRAY);
          zipFile.closeEntry();

          for (Version version : beforeVersions) {
            // Each file is stored at its repository path, cleaned for zip use and joined under the
            // before directory. Two versions whose cleaned paths match would give a duplicate
            // entry name, which ZipOutputStream rejects with a ZipException.
            addVersionToZip(zipFile, version, PathUtils.joinPaths(manifest.getBeforePathInZip(), PathUtils.cleanPathForZip(version.getFilePath()), '/'));
          }

          for (Version version : afterVersions) {
            addVersionToZip(zipFile, version, PathUtils.joinPaths(manifest.getAfterPathInZip(), PathUtils.cleanPathForZip(version.getFilePath()), '/'));
          }

          zipFile.finish();
        }
      }
      response.getOutputStream().flush();
    } finally {
      // Runs whether service returns normally or throws, pairing with the init call at the start.
      CollabReusable.closeSession(true);
    }
  }

  /**
   * Always adds an entry at the cleaned path, even when version is null or has no content stream,
   * so the archive then holds an empty file there. The content stream is closed in the finally
   * block even if copying fails.
   */
  private static void addVersionToZip(ZipOutputStream zipFile, Version version, String path) throws IOException {
    zipFile.putNextEntry(new ZipEntry(PathUtils.cleanPathForZip(path)));

    InputStream input = null;
    try {
      if (version != null) {
        input = version.getContentStream();

        if (input != null) {
          IOUtils.copy(input, zipFile);
        }
      }
    } finally {
      if (input != null) {
        input.close();
      }
    }

    zipFile.closeEntry();
  }

  /**
   * Appends every value of every key as its own URL-encoded key=value pair joined by '&', so a set
   * of changelist ids becomes a repeated changelistid parameter. For reviewid={7} and
   * changelistid={3,4} the result is, in HashMap iteration order, for example
   * externaldiff?reviewid=7&changelistid=3&changelistid=4. An empty map yields just externaldiff?.
   */
  private static String getExternalDiffUrl(Map<String, Set<String>> params) {
    StringBuilder externalDiffUrl = new StringBuilder(30);
    externalDiffUrl.append(SERVLET_NAME);
    externalDiffUrl.append('?');
    boolean appended = false;
    for (Map.Entry<String, Set<String>> entry : params.entrySet()) {
      for (String value : entry.getValue()) {
        if (appended) {
          externalDiffUrl.append('&');
        }
        externalDiffUrl.append(Strings.urlEncode(entry.getKey()));
        externalDiffUrl.append("=");
        externalDiffUrl.append(Strings.urlEncode(value));
        appended = true;
      }
    }
    return externalDiffUrl.toString();
  }
  
  public static String getExternalDiffUrl(Review review, Version before, Version after) {
    // Returns an empty string when there is nothing to open: no before version, and an after
    // version that is missing or deleted.
    if ((before == null) && ((after == null) || (after.getChangeType() == ChangeType.DELETED))) {
      return "";
    }
    
    // A remote-URL version on either side also yields an empty string.
    if ((before != null && before.isRemoteUrl()) || (after != null && after.isRemoteUrl())) {
      return "";
    }
    
    Map<String, Set<String>> params = new HashMap<String, Set<String>>();
    if (before != null) {
      params.put(BEFORE_VERSION_ID_PARAM, Collections.singleton(before.getId().toString()));  
    }
    // A deleted after version is left out, so service receives an empty after set and builds the
    // multi-file archive.
    if (after != null && after.getChangeType() != ChangeType.DELETED) {
      params.put(AFTER_VERSION_ID_PARAM, Collections.singleton(after.getId().toString()));  
    }
    params.put(REVIEW_ID_PARAM, Collections.singleton(review.getId().toString()));

    return getExternalDiffUrl(params);
  }
  
  /**
   * For each file history in the combined logical changelist, the current version is the after
   * side. The before side is the default previous version chosen for this user and review.
   * Remote-URL versions are skipped on both sides, and deleted files contribute only a before
   * version; the HashSets keep one copy of a version that appears more than once.
   */
  private static Pair<Set<Version>, Set<Version>> getVersionsToDiff(Review review, User user, List<Changelist> changelists) {
    LogicalChangelist changelist =
      new LogicalChangelistFactory().createLogicalChangelist(true, changelists);
    Set<Version> beforeVersions = new HashSet<Version>();
    Set<Version> afterVersions = new HashSet<Version>();

    for (LogicalFileHistory history: changelist.getFileHistories()) {
      LogicalVersion after = history.getCurrent();
      LogicalVersion before = DataModelUtils.getDefaultPrevVersionToDiff(user, review, after.getRealVersion());
      if (before != null && !before.isRemoteUrl()) {
        beforeVersions.add(before.getRealVersion());
      }

      if (history.getChangeType(after) != ChangeType.DELETED && !after.isRemoteUrl()) {
        afterVersions.add(after.getRealVersion());
      }
    }
    return new Pair<Set<Version>, Set<Version>>(beforeVersions, afterVersions);
  }

  /**
   * Gathers the ids of the changelists behind the logical changelist into one changelistid set, so
   * the link asks service to compute versions for all of them together. The result is an HTML
   * anchor with a relative href wrapping the external diff icon.
   */
  public static String getExternalDiffLink(Review review, LogicalChangelist logicalChangelist) {
    Set<String> changelistIds = new HashSet<String>();
    for (Changelist changelist: logicalChangelist.getChangelists()) {
      changelistIds.add(changelist.getId().toString());
    }
    Map<String, Set<String>> params = new HashMap<String, Set<String>>(); 
    params.put(CHANGELIST_ID_PARAM, changelistIds);
    params.put(REVIEW_ID_PARAM, Collections.singleton(review.getId().toString()));

    StringBuilder externalDiffLink = new StringBuilder(30);
    externalDiffLink.append("<a href=\"");
    externalDiffLink.append(getExternalDiffUrl(params));
    externalDiffLink.append("\" title=\"Open in external diff viewer\" class=\"Image\">");
    externalDiffLink.append(new Icon(IconImage.EXTERNAL_DIFF, CollabReusable.getContextPath())
      .setEncodedTitle("Open in external diff viewer")
      .addCssClass("IconInText").getHtml());
    externalDiffLink.append("</a>");
    return externalDiffLink.toString();
  }
}
