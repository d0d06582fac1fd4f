/*
 * Serves one ClearCase view by running cleartool in the view's folder. run() starts the process,
 * reads its output and turns a non-zero exit into a ScmCommunicationException with no cause.
 * Failures to start or read get a cause. The lookup methods rely on that difference: a failure
 * without a cause means cleartool answered "no such element or version", and they return null or a
 * checkout with no base version. Content is fetched through a temporary file. ClearCaseVersion
 * calls back into content() for this view.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A ClearCase view, reached by running cleartool in one of its folders.
 */
final class ClearCaseView implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(ClearCaseView.class);

    private final String exe;
    private final File folder;

    ClearCaseView(String exe, File folder) {
        this.exe = exe;
        // The folder is made absolute once, so every cleartool run and every display uses the same
        // full path.
        this.folder = folder.getAbsoluteFile();
    }

    /**
     * Runs cleartool with the arguments in the view folder.
     * @return its standard output
     * @throws ScmCommunicationException when it can't be started or exits with an error (then with
     * no cause)
     */
    byte[] run(String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>(args.length + 1);
        command.add(exe);
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).directory(folder).start();
            // Closing stdin straight away means cleartool gets end of input instead of waiting for
            // an answer.
            process.getOutputStream().close();
            // stderr is drained on another thread while stdout is read. Otherwise a full error
            // pipe could block cleartool while this thread still waits on stdout.
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            byte[] out = IOUtils.toByteArray(process.getInputStream());
            int exit = process.waitFor();
            // Only this branch throws without a cause, and callers use that to tell a refusal by
            // cleartool from a failure to run it.
            if (exit != 0)
                throw new ScmCommunicationException("cleartool " + args[0] + " failed (exit " + exit + "): "
                        + new String(err.join(), StandardCharsets.UTF_8).trim());
            return out;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run " + exe + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared, so callers further up can still
            // see it.
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted while running cleartool", e);
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // A read failure becomes the exception's text, so the exit message still explains
            // something instead of losing the error.
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** The trimmed output as text. */
    String text(String... args) throws ScmCommunicationException {
        return new String(run(args), StandardCharsets.UTF_8).trim();
    }

    @Override
    public String getDisplayableConfiguration() {
        return "ClearCase view at " + folder.getPath();
    }

    /** The registry region of the host ("cleartool hostinfo -long"). */
    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange)
            throws ScmCommunicationException {
        String region = null;
        // If several lines start with "Registry region:", the last one wins. If there is no such
        // line, the result holds a single null value.
        for (String line : text("hostinfo", "-long").split("\r?\n"))
            if (line.trim().startsWith("Registry region:"))
                region = StringUtils.substringAfter(line, ":").trim();
        return ScmConnectionParameters.fromList(Collections.singletonList(region));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        // Keeps only the first line of "cleartool -version" and adds the current view tag.
        String status = StringUtils.substringBefore(text("-version"), "\n").trim() + "; view " + text("pwv", "-short");
        log.info(status);
        monitor.subTask(status);
    }

    /** ClearCase works as the operating system's user. */
    @Override
    public String getUserName() {
        return System.getProperty("user.name");
    }

    /**
     * The version the file is at in the view; for a checked-out file, the version it was checked
     * out from; none for a file that is no element.
     */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        String[] described;
        try {
            // The format asks cleartool for three lines: the element name, the version and the
            // predecessor version.
            described = text("describe", "-fmt", "%En\\n%Vn\\n%PVn", path.getAbsolutePath()).split("\r?\n");
        } catch (ScmCommunicationException e) {
            // An exit error without a cause means the path is no element, and that gives a
            // checkout with no base version. Other failures are passed on.
            if (e.getCause() != null)
                throw e;
            return new ScmLocalCheckout(path, null);
        }
        // For a checked-out file, the base is the predecessor: lines "/vob/a.c",
        // "/main/CHECKEDOUT" and "/main/3" give "/main/3". Otherwise the second line is used.
        // Missing lines give null.
        String version = described.length > 1 && described[1].endsWith("CHECKEDOUT") ? (described.length > 2 ? described[2] : null)
                : (described.length > 1 ? described[1] : null);
        return new ScmLocalCheckout(path, StringUtils.isEmpty(version) ? null : new ClearCaseVersion(this, described[0], version));
    }

    /**
     * @param versionSpec the element's path and a version ("/main/3")
     * @return null when the element has no such version
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        try {
            // describe is run only as an existence test, and its output is ignored.
            text("describe", "-short", versionSpec.get(0) + "@@" + versionSpec.get(1));
        } catch (ScmCommunicationException e) {
            if (e.getCause() != null)
                throw e;
            return null;
        }
        return new ClearCaseVersion(this, versionSpec.get(0), versionSpec.get(1));
    }

    /** The files checked out in this view below the directory. */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // -cview limits the list to this view's checkouts, and -short prints one path per line.
        // Each path is then described again, so this runs cleartool once more per file.
        for (String line : text("lscheckout", "-cview", "-recurse", "-short", directory.getAbsolutePath()).split("\r?\n"))
            if (!line.trim().isEmpty())
                result.add(getLocalCheckout(new File(line.trim()), monitor));
        return result;
    }

    /** Base ClearCase keeps no changelists (see {@link ClearCaseSystem#supportsLocalAtomicChangelists()}). */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        return new IScmChangelist[0];
    }

    /**
     * Base ClearCase keeps no changelists, so none has the id.
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        throw new ScmCommunicationException("ClearCase keeps no changelists; there is none with the id " + id);
    }

    /** The version's content, fetched into a temporary file with "cleartool get". */
    byte[] content(String path, String version) throws ScmCommunicationException {
        try {
            // The temporary file is deleted straight away so that only its unique name is kept.
            // cleartool get then writes a new file at that path.
            File target = File.createTempFile("clearcase", ".tmp");
            try {
                Files.delete(target.toPath());
                run("get", "-to", target.getAbsolutePath(), path + "@@" + version);
                return Files.readAllBytes(target.toPath());
            } finally {
                // Runs on success and on failure, so no temporary file is left behind whether get
                // or the read fails.
                Files.deleteIfExists(target.toPath());
            }
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not read " + path + "@@" + version + ": " + e.getMessage(), e);
        }
    }

    @Override
    public IScmSystem getScmSystem() {
        return ClearCaseSystem.INSTANCE;
    }
}
