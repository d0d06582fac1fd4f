/*
 * Stores uploaded content for a review Version, either as bytes in the version or, for Simulink
 * archives, as an unpacked web view on the server's disk. doPost requires a current user and a
 * save request kept in the HTTP session under the changelist id, refuses file paths matching the
 * restricted patterns, then picks a path by content type: an octet-stream body goes to the XHR
 * handlers, chosen by the mode parameter, and multipart bodies go to uploadFromMultipart.
 * UploadMode carries the Simulink folder names. Any failure after the save-request check becomes a
 * 500 plain-text reply built by writeError.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.FileSource;
import com.welvitro.util.FilePatternList;
import com.welvitro.utils.Hashing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VersionContentUploadServlet extends HttpServlet {
    private static final long serialVersionUID = -8912747061978249925L;
    private static final Log LOG = LogFactory.getLog(VersionContentUploadServlet.class);
    /**
     * Prefix of the numbered folders such as ver1, ver2 inside a Simulink target folder.
     */
    private static final String VER = "ver";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        final User currentUser = CollabReusable.getCurrentUser();
        if (currentUser == null) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        final Engine engine = currentUser.getEngine();
        final String contentType = req.getContentType();
        final String userAgent = req.getHeader("user-agent");
        final HttpSession session = req.getSession();

        final String changelistId = req.getParameter("changelistId");
        // The save request must already be in the session under save-request-<changelistId>; only
        // its reviewId is used here, to place Simulink output. A null changelistId simply looks up
        // save-request-null.
        final RpcGwtServlet.SaveChangelistRequest saveRequest = (RpcGwtServlet.SaveChangelistRequest) session.getAttribute("save-request-" + changelistId);
        if (saveRequest == null) {
            // The message is URL-encoded before being sent as the error text.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, URLEncoder.encode("There is no save request for changelist " + changelistId + " for user " + currentUser.getLogin(), StandardCharsets.UTF_8.displayName()));
            return;
        }
        final int reviewId = saveRequest.reviewId;

        final String versionId = req.getParameter("versionId");
        // A missing or unknown mode falls back to FILES, see getModeByString.
        final UploadMode mode = UploadMode.getModeByString(req.getParameter("mode"));

        try {
            // Integer.valueOf throws on a missing or non-numeric versionId, and the catch below
            // turns that into a 500.
            final Version version = engine.loadEngineObjectById(Version.class, Integer.valueOf(versionId));
            FilePatternList restrictedPatternList = FilePatternList.fromString(engine.getSystemGlobals().getRestrictedFilePatterns());
            // Checked against the version's stored file path before any body is read, so a
            // restricted file gets 415 and nothing is stored.
            if (restrictedPatternList.matches(version.getFilePath())) {
                resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "File with such extension is not allowed to be upload on server");
                return;
            }
            // && binds tighter than ||, so the second branch runs for a Flash user agent or for
            // any multipart body. A request matching neither stores nothing and still gets the 200
            // below.
            if ("application/octet-stream".equals(contentType)) {
                uploadFromXHR(reviewId, version, req, mode);
            } else if (userAgent != null && userAgent.contains("Flash") || ServletFileUpload.isMultipartContent(req)) {
                // the web client's upload dialog posts a multipart form, as the Flash uploader did
                uploadFromMultipart(version, req);
            }

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentLength(0);
        } catch (Throwable e) {
            // Catching Throwable means errors as well as exceptions from loading, checking or
            // storing all end in writeError's 500 reply.
            writeError(resp, e);
        }
    }

    private void writeError(HttpServletResponse response, Throwable failure) throws IOException {
        response.setContentType("text/plain");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        final StringBuilder message = new StringBuilder();
        String failureMessage = failure.getMessage();
        // An exception with no message falls back to toString, which at least gives its class
        // name.
        if (Strings.isNullOrEmpty(failureMessage)) {
            failureMessage = failure.toString();
        }
        message.append("Unexpected error while uploading file: ").append(failureMessage);
        // The full stack trace follows the message in the reply body.
        message.append("\nCaused by:\n").append(Throwables.getStackTraceAsString(failure));

        try {
            LOG.error("Error while uploading file", failure);
            response.getWriter().print(message.toString());
        } catch (IOException e) {
            LOG.error("Unexpected exception while trying to write error message", e);
            // If the writer itself fails, sendError is tried with the original message so the
            // client still sees a 500.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, failure.getMessage());
        }
    }

    private void uploadFromXHR(int reviewId, Version version, HttpServletRequest req, UploadMode mode) throws IOException {
        // FILES stores the body in the version; SIMULINK unpacks it only when the feature is
        // enabled in system globals, otherwise the upload is dropped with a warning and the
        // request still ends in 200.
        if (mode == UploadMode.FILES) {
            uploadFromXHRFiles(version, req);
        } else if (mode == UploadMode.SIMULINK) {
            if (!version.getEngine().getSystemGlobals().isSimulinkEnabled()) {
                LOG.warn("Can't upload Simulink archive as feature is not enabled.");
                return;
            }
            uploadFromXHRSimulink(reviewId, version, req);
        }
    }

    private void uploadFromXHRFiles(Version version, HttpServletRequest req) throws IOException {
        InputStream is;
        is = req.getInputStream();

        try (is) {
            // The whole body is buffered in memory so it can be hashed.
            byte[] bytes = IOUtils.toByteArray(is);
            String md5Sum = Hashing.getMD5(bytes);
            // setContentByMd5 is tried first with the hash; only when it returns false are the
            // bytes themselves stored.
            if (!version.setContentByMd5(md5Sum)) {
                version.setContent(bytes);
            }
        }
    }

    private void uploadFromXHRSimulink(int reviewId, Version version, HttpServletRequest req) throws IOException {
        InputStream is;
        is = req.getInputStream();

        try (is) {
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry zipEntry = zis.getNextEntry();
            // Example: file path models/plant.slx gives fileName models/plant and, for review 42,
            // folder simulink/42/models/plant under the webserver directory.
            String fileName = FilenameUtils.removeExtension(version.getFilePath());
            String folder = UploadMode.SIMULINK.getDir() + "/" + reviewId + "/" + fileName;
            File destDir = new File(SystemGlobals.getWebserver(), folder);
            // Canonical paths resolve .. segments, so a file path that climbs out of this review's
            // folder is rejected below before anything is created.
            File reviewDir = new File(SystemGlobals.getWebserver(), UploadMode.SIMULINK.getDir() + "/" + reviewId);
            // the target folder must stay inside the review's folder
            if (!destDir.getCanonicalPath().startsWith(reviewDir.getCanonicalPath() + File.separator)) {
                throw new IOException("File path is outside of the target folder: " + version.getFilePath());
            }
            int index = 1;
            // Each upload gets a new verN subfolder one past the highest existing number. Example:
            // ver1 and ver3 present give max 3, index 4, folder ver4; an existing folder with no
            // verN children gives 0 + 1, ver1; no folder at all starts at ver1.
            if (destDir.exists()) {
                index = Stream.of(destDir.listFiles(file -> file.isDirectory() && file.getName().startsWith(VER) &&
                        NumberUtils.isNumber(file.getName().substring(VER.length())))
                ).map(dir -> Integer.valueOf(dir.getName().substring(VER.length()))).max(Comparator.naturalOrder()).orElse(0);
                index++;
            }
            String versionNumber = VER + index;
            destDir = new File(destDir, versionNumber);
            // mkdirs also returns false when the folder already exists, so failure is only logged
            // and extraction goes on.
            boolean success = destDir.mkdirs();
            if (!success) {
                LOG.warn("Can't create folder " + destDir.getAbsolutePath());
            }
            while (zipEntry != null) {
                // Entry names resolve under the new verN folder; the canonical check below stops
                // names using .. from reaching outside it.
                File entryDestination = new File(destDir, zipEntry.getName());
                // reject entries that would be written outside the target folder
                if (!entryDestination.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry is outside of the target folder: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    success = entryDestination.mkdirs();
                    if (!success) {
                        LOG.warn("Can't create folder " + entryDestination.getAbsolutePath());
                    }
                } else {
                    // Parents are created for every file entry because an archive need not list
                    // its directory entries first.
                    success = entryDestination.getParentFile().mkdirs();
                    if (!success) {
                        LOG.warn("Can't create folder " + entryDestination.getParentFile().getAbsolutePath());
                    }
                    try (OutputStream out = new FileOutputStream(entryDestination)) {
                        // IOUtils.copy reads zis only to the end of the current entry, so each
                        // file gets just its own bytes.
                        IOUtils.copy(zis, out);
                    }
                }
                zipEntry = zis.getNextEntry();
            }

            // Closing zis also closes the request stream, which the outer try closes once more.
            zis.closeEntry();
            zis.close();
            // Default scripts come from the web application's /script/simulink resource folder and
            // replace the archive's copies under support/lib/webview.
            File defaultScriptDir = Paths.get(getServletContext().getResource("/script").getPath()).resolve(UploadMode.SIMULINK.getDir()).toFile();
            File libScriptDir = destDir.toPath().resolve(UploadMode.SIMULINK.getLibScriptsDir()).toFile();
            File mainJSDefault = new File(defaultScriptDir, "main.js");
            File mainJS = new File(libScriptDir, "main.js");
            // A default script is copied only when both it and the archive's copy exist; otherwise
            // the missing files are logged and the archive's copy, if any, is left as is.
            if (mainJSDefault.exists() && mainJS.exists()) {
                Files.copy(mainJSDefault.toPath(), mainJS.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                String msg = "";
                if (!mainJSDefault.exists()) {
                    msg += "File " + mainJSDefault.getAbsolutePath() + " doesn't exist. ";
                }
                if (!mainJS.exists()) {
                    msg += "File " + mainJS.getAbsolutePath() + " doesn't exist. ";
                }
                LOG.warn(msg);
            }

            File webviewJSDefault = new File(defaultScriptDir, "webview.js");
            File webviewJS = new File(libScriptDir, "webview.js");
            if (webviewJSDefault.exists() && webviewJS.exists()) {
                Files.copy(webviewJSDefault.toPath(), webviewJS.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                String msg = "";
                if (!webviewJSDefault.exists()) {
                    msg += "File " + webviewJSDefault.getAbsolutePath() + " doesn't exist. ";
                }
                if (!webviewJS.exists()) {
                    msg += "File " + webviewJS.getAbsolutePath() + " doesn't exist. ";
                }
                LOG.warn(msg);
            }

            version.setFileSource(FileSource.SIMULINK);
            // The version now points at the unpacked page, e.g.
            // /webserver/simulink/42/models/plant/ver4/webview.html, and is marked as a Simulink
            // source.
            version.setFilePath("/webserver/" + folder + "/" + versionNumber + "/webview.html");
        }
    }

    private void uploadFromMultipart(Version version, HttpServletRequest req) throws FileUploadException, IOException {
        // Items are parsed with a default disk item factory.
        final ServletFileUpload fileUpload = new ServletFileUpload(new DiskFileItemFactory());
        final List<FileItem> items = fileUpload.parseRequest(req);

        for (final FileItem item : items) {
            // Form fields are skipped and the break below stops after the first file item, so only
            // that one is stored; with no file item the version is left unchanged.
            if (item.isFormField()) {
                continue;
            }

            InputStream data = null;
            try {
                data = item.getInputStream();
                byte[] bytes = IOUtils.toByteArray(data);
                String md5Sum = Hashing.getMD5(bytes);
                if (!version.setContentByMd5(md5Sum)) {
                    version.setContent(bytes);
                }
            } finally {
                // closeQuietly also covers the case where getInputStream threw and data is still
                // null.
                IOUtils.closeQuietly(data);
            }
            break;
        }
    }

    /**
     * FILES is built without folders, so its getDir and getLibScriptsDir return null; only
     * SIMULINK is used with them.
     */
    enum UploadMode {
        FILES,
        SIMULINK("simulink", "support/lib/webview");

        private String dir;
        private String libScriptsDir;

        UploadMode() {

        }

        UploadMode(String dir, String libScriptsDir) {
            this.dir = dir;
            this.libScriptsDir = libScriptsDir;
        }

        public String getDir() {
            return dir;
        }

        public String getLibScriptsDir() {
            return libScriptsDir;
        }

        /**
         * Matches constant names ignoring case, e.g. simulink gives SIMULINK; null or any unknown
         * text gives FILES, since equalsIgnoreCase(null) is false.
         */
        static UploadMode getModeByString(String mode) {
            return Stream.of(UploadMode.values())
                    .filter(uploadMode -> uploadMode.name().equalsIgnoreCase(mode))
                    .findFirst().orElse(UploadMode.FILES);

        }
    }
}
