/*
 * Builds a downloadable archive of one review: either a single review-details PDF, or a zip
 * holding that PDF, file contents from the review's changelists and one conversation PDF per file
 * that has chat threads. generateArchiveFile drives the work, and the option string chooses
 * between report-only, latest versions only, or every version. getArchiveName and getMimeType read
 * the same option, so the download name and type match what generateArchiveFile returned. Zip
 * paths from both file and conversation entries go through one shared UniquePathManager and are
 * then cut to 255 characters. A failure on a single entry is logged and skipped, so the zip can be
 * partial.
 */
package com.welvitro.archive;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.impl.DMDiffViewerOptions;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSetFactory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.io.UniquePathManager;
import com.welvitro.pdf.PDFMaterialConversation;
import com.welvitro.pdf.PDFReviewDetails;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.GWTPathUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveReviewProcessor {
    private static final Log LOG = LogFactory.getLog(ArchiveReviewProcessor.class);

    /**
     * Applied by limitPath after the uniqueness suffix has been added, so the suffix counts toward
     * the limit.
     */
    private final int LIMITED_PATH_LENGTH = 255;
    private final String REVIEW_DETAIL_PDF = "ReviewDetails.pdf";
    private final String REVIEW_MATERIAL_CONV = "material_conversations";
    private final String ZIP_MIME_TYPE = "application/x-zip-compressed";
    private final String PDF_MIME_TYPE = "application/pdf";
    /**
     * Option values are compared ignoring case; any other value, null included, yields the zip
     * with every version of every changelist.
     */
    private final String OPTION_ONLY_REPORT = "onlyreport";
    private final String OPTION_LATEST_VERSIONS = "latestversions";

    /**
     * Names the folder for uploaded changelists that have no real SCM.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");

    private Review review;
    private User currentUser;
    private String option;
    private ServletContext servletContext;
    /**
     * Shared by file and conversation entries, so a path is unique across the whole zip; paths
     * stay remembered for the life of this instance.
     */
    private final UniquePathManager uniquePaths = new UniquePathManager();

    public ArchiveReviewProcessor(Review review, User currentUser, String option, ServletContext servletContext) {
        this.review = review;
        this.currentUser = currentUser;
        this.option = option;
        this.servletContext = servletContext;
    }

    /**
     * Generate zip file for current review
     *
     * @param user user which generate archive
     * @return zip file
     */
    public File generateArchiveFile(User user) throws Exception {
        // Report-only returns the PDF itself with no zip, and the user argument is not used on
        // this path.
        if (OPTION_ONLY_REPORT.equalsIgnoreCase(option)) {
            PDFReviewDetails pdf = new PDFReviewDetails(review, currentUser, servletContext);
            return pdf.computePdfFile();
        }

        File targetArchiveFile = PathUtils.createTempFile("review-archive", review.getId().toString());

        try (FileOutputStream fileOutputStream = new FileOutputStream(targetArchiveFile)) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
                HashSet<String> zipEntryNames = new HashSet<>();
                // Entries are written in this order: details PDF, review files, then conversation
                // PDFs.
                addPDFReviewDetails(zipEntryNames, zipOutputStream);
                if (OPTION_LATEST_VERSIONS.equalsIgnoreCase(option)) {
                    addLatestReviewFiles(zipEntryNames, zipOutputStream);
                } else {
                    addReviewFiles(zipEntryNames, zipOutputStream);
                }
                addPDFVersionConversation(zipEntryNames, zipOutputStream, user);
            }
        } catch (Exception e) {
            // Rethrown unchanged after both streams are closed; closing the ZipOutputStream first
            // writes the zip's closing directory.
            throw e;
        }
        return targetArchiveFile;
    }

    /**
     * Add ReviewDetails.pdf to archive file
     */
    private void addPDFReviewDetails(HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream) {
        try {
            ZipEntry zipEntry = new ZipEntry(REVIEW_DETAIL_PDF);
            PDFReviewDetails pdf = new PDFReviewDetails(review, currentUser, servletContext);
            File reviewDetailsFile = pdf.computePdfFile();
            // The entry is opened only after the PDF was built, so a failure while building it
            // adds no empty entry.
            zipOutputStream.putNextEntry(zipEntry);

            try (FileInputStream fileInputStream = new FileInputStream(reviewDetailsFile)) {
                IOUtils.copy(fileInputStream, zipOutputStream);
                zipEntryNames.add(REVIEW_DETAIL_PDF);
            } finally {
                // The temporary PDF is removed even if copying failed; the name is recorded only
                // after a full copy.
                Files.delete(reviewDetailsFile.toPath());
            }
        } catch (Exception e) {
            LOG.error("Error occured while generating " + REVIEW_DETAIL_PDF + " file for review #" + review.getId(), e);
        }
    }

    /**
     * Every version of every changelist goes in, under a folder that includes that changelist's
     * identifier.
     */
    private void addReviewFiles(HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream) {
        for (Changelist changelist : review.getChangelists()) {
            String folderName = generateVersionPath(changelist, true);
            for (Version version : changelist.getVersions()) {
                addVersionToZip(zipEntryNames, zipOutputStream, version, folderName);
            }
        }
    }

    /**
     * Only the newest version of each file goes in; a version with no changelist lands under
     * "unknown".
     */
    private void addLatestReviewFiles(HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream) {
        for (Version version : review.getMostRecentVersions()) {
            String folderName = generateVersionPath(version.getChangelist(), true);
            addVersionToZip(zipEntryNames, zipOutputStream, version, folderName);
        }
    }

    private void addVersionToZip(HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream, Version version,
                                 String folderName) {
        // Versions without content, and deleted versions below, produce no entry.
        if (!version.isContentAvailable()) {
            return;
        }

        if (version.getChangeType() != ChangeType.DELETED) {
            try {
                String zipPath = (folderName + "/" + PathUtils.cleanPathForZip(version.getFilePath()));
                // A repeated path gets an auto-incremented variant, so two versions of the same
                // file in one folder do not collide.
                zipPath = uniquePaths.addUniqueAutoIncrement(zipPath);
                zipPath = limitPath(zipPath);

                ZipEntry entry = new ZipEntry(zipPath);
                zipOutputStream.putNextEntry(entry);
                try (InputStream input = version.getContentStream()) {
                    // A null stream still leaves an empty entry whose name is recorded.
                    if (input != null) {
                        IOUtils.copy(input, zipOutputStream);
                    }
                }
                zipEntryNames.add(zipPath);
            } catch (Exception e) {
                LOG.error("Error occured while adding version " + version.getId() + " to review archive file for review #"
                        + review.getId(), e);
            }
        }
    }

    private void addPDFVersionConversation(HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream,
                                           User user) {
        // Runs for every zip option, always over the newest versions, and skips binary files; diff
        // options come from the user argument, not from currentUser.
        for (Version version : review.getMostRecentVersions()) {
            if (version.isContentAvailable() && !version.isBinary()) {
                try {
                    LogicalFileHistory fileHistory = review.getCanonicalLogicalFileHistory(version);
                    ChatThreadSetFactory threadFactory = new ChatThreadSetFactory(review);
                    DMDiffViewerOptions diffViewerOptions = DMDiffViewerOptions.create(user.getIgnoreWhitespace(),
                            user.getIgnoreCapitalization(), user.getIgnoreSequenceNumber());
                    ChatThreadSet threads = threadFactory.getThreadSet(fileHistory, diffViewerOptions);
                    List<ChatThread> chatThreads = threads.getThreadsForVersion(fileHistory.getCurrent());
                    // Files without any thread on their current version get no PDF.
                    if (chatThreads.isEmpty()) {
                        continue;
                    }

                    Changelist changelist = version.getChangelist();
                    String zipPath = REVIEW_MATERIAL_CONV + File.separator + computeFileName(version.getFilePath())
                            + "-" + generateVersionPath(changelist, false) + ".pdf";
                    zipPath = uniquePaths.addUniqueAutoIncrement(zipPath);
                    zipPath = limitPath(zipPath);
                    ZipEntry zipEntry = new ZipEntry(zipPath);
                    PDFMaterialConversation pdf = new PDFMaterialConversation(version, chatThreads);
                    File materilaConversationFile = pdf.computePdfFile();
                    zipOutputStream.putNextEntry(zipEntry);

                    try (FileInputStream fileInputStream = new FileInputStream(materilaConversationFile)) {
                        IOUtils.copy(fileInputStream, zipOutputStream);
                    } finally {
                        Files.delete(materilaConversationFile.toPath());
                    }
                    zipEntryNames.add(zipPath);
                } catch (Exception e) {
                    LOG.error("Error occured while adding conversation for version " + version.getId()
                            + " to review archive file for review #" + review.getId(), e);
                }
            }
        }
    }

    /**
     * After shortening, if the path contains a backslash followed by three dots, every such
     * four-character run is removed; only when none is present is the forward-slash form removed
     * instead.
     */
    private String limitPath(String path) {
        path = GWTPathUtils.limitPathToLength(path, LIMITED_PATH_LENGTH);
        if (path.contains("\\...")) {
            path = path.replace("\\...", "");
        } else if (path.contains("/...")) {
            path = path.replace("/...", "");
        }
        return path;
    }

    /**
     * With isFolder true the result ends with the changelist identifier and names a zip folder;
     * with false it omits the identifier and is used inside conversation file names. A null
     * changelist gives "unknown", and any exception is logged and gives an empty string.
     */
    private String generateVersionPath(Changelist changelist, boolean isFolder) {
        String folderName = "";

        if (changelist == null) {
            return "unknown";
        }

        try {
            Scm scm = changelist.getScm();
            // A missing SCM or the none provider means uploaded files: they get a dated folder
            // when isFolder is true and an empty string otherwise.
            if (scm != null && !(NoneSystem.INSTANCE.getToken().equals(scm.getProvider()))) {

                IScmConnectionParameters conParams = scm.getConnectionParams();
                // Without connection parameters the name is just the provider, plus the identifier
                // for folders.
                if (conParams == null) {
                    folderName = scm.getProvider() + (isFolder ? "-" + changelist.getFormattedIdentifier() : "");
                } else {
                    // A provider not listed leaves the middle part empty, e.g. provider "svn" with
                    // identifier "123" gives "svn--123"; a null provider reaches this switch and
                    // ends in the catch, returning an empty string.
                    switch (scm.getProvider()) {
                        case "accurev":
                            folderName = computeFileName(conParams.getConfigA(), conParams.getConfigB());
                            break;
                        case "clearcase":
                            folderName = computeFileName(conParams.getConfigA());
                            break;
                        case "cvs":
                            folderName = computeFileName(conParams.getConfigA(), conParams.getConfigB());
                            break;
                        case "git":
                            String host = conParams.getConfigA();
                            if (host != null && host.contains("@")) {
                                host = host.substring(host.indexOf("@") + 1, host.length());
                            }
                            folderName = computeFileName(host);
                            break;
                        case "mercurial":
                            host = conParams.getConfigA();
                            // Keeps only the text before ":file:".
                            if (host != null && host.contains(":file:")) {
                                host = host.substring(0, host.indexOf(":file:"));
                            }
                            folderName = computeFileName(host);
                            break;
                        case "mks":
                            folderName = computeFileName(conParams.getConfigA());
                            break;
                        case "perforce":
                            // Perforce uses the second config value, where other providers use the
                            // first.
                            folderName = computeFileName(conParams.getConfigB());
                            break;
                        case "rtc":
                            folderName = computeFileName(conParams.getConfigA(), conParams.getConfigB());
                            break;
                        case "subversion":
                            folderName = computeFileName(conParams.getConfigA());
                            break;
                        case "tfs":
                            folderName = computeFileName(conParams.getConfigA());
                            break;
                    }
                    StringBuilder folderNameBuilder = new StringBuilder();
                    folderNameBuilder.append(scm.getProvider());
                    folderNameBuilder.append("-");

                    folderNameBuilder.append(folderName);
                    if (isFolder) {
                        folderNameBuilder.append("-");
                        folderNameBuilder.append(changelist.getFormattedIdentifier());
                    }

                    folderName = folderNameBuilder.toString();
                }
            } else if (isFolder) {
                folderName = "upload-file-" + sdf.format(changelist.getDate());
            }
        } catch (Exception e) {
            LOG.error(e);
            return "";
        }
        return folderName;
    }

    private String computeFileName(String... tokens) {
        StringBuilder fileNameBuilder = new StringBuilder();

        // No tokens give an empty name.
        if (tokens == null || tokens.length == 0) {
            return fileNameBuilder.toString();
        }

        for (String token : tokens) {
            if (StringUtils.isEmpty(token)) {
                continue;
            }
            // The slash check runs before prefix removal, so it only affects tokens that start
            // with a bare slash.
            if (token.startsWith("/") && token.length() > 1) {
                token = token.substring(1);
            }
            fileNameBuilder.append(token.replace("http://", "").replace("https://", "").replace("ssh://", "").
                    replaceAll("[^\\w.]+", "_"));
            // Looks at the last character only, so at most one trailing underscore is removed per
            // token.
            if (fileNameBuilder.lastIndexOf("_") == fileNameBuilder.length() - 1) {
                fileNameBuilder.deleteCharAt(fileNameBuilder.lastIndexOf("_"));
            }
            fileNameBuilder.append("-");
        }
        // Drops the separator added after the last token.
        if (fileNameBuilder.length() > 0) {
            fileNameBuilder.deleteCharAt(fileNameBuilder.lastIndexOf("-"));
        }

        return fileNameBuilder.toString();
    }

    /**
     * Report-only returns a PDF name and every other option returns a zip name, both built from
     * the review id.
     */
    public String getArchiveName() {
        if (OPTION_ONLY_REPORT.equalsIgnoreCase(option)) {
            return "ReviewDetails-" + review.getId() + ".pdf";
        } else {
            return "review-" + review.getId() + "-archive.zip";
        }
    }

    public String getMimeType() {
        if (OPTION_ONLY_REPORT.equalsIgnoreCase(option)) {
            return PDF_MIME_TYPE;
        } else {
            return ZIP_MIME_TYPE;
        }
    }

    public Review getReview() {
        return review;
    }

}
