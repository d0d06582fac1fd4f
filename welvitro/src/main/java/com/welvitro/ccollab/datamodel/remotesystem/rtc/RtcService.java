/*
 * Checks that an RTC repository accepts the configured account by running the RTC command-line
 * client twice as separate processes, first a login and then a logout. testConnection builds each
 * argument list, and run starts the process and waits for it to exit. A non-zero exit code becomes
 * a ScmCommunicationException that carries the client's output, so the logout only runs after a
 * successful login.
 */
package com.welvitro.ccollab.datamodel.remotesystem.rtc;

import com.welvitro.beans.IScmOptions;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reaches an RTC server through its command line (lscm, or scm), as the server's version-control
 * configurations name it.
 */
public final class RtcService {
    public static final RtcService INSTANCE = new RtcService();

    private RtcService() {
    }

    /**
     * Logs in to the repository of the options with their user and password, then out again.
     * @throws ScmCommunicationException when the repository is not set or refuses the log-in
     */
    public void testConnection(IScmOptions options) throws ScmCommunicationException {
        String repository = StringUtils.trimToNull(options.getRtcRepositoryUri());
        if (repository == null)
            throw new ScmCommunicationException("The RTC repository URI is not set");
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and the credential options are appended to it. With no user set, only -r is passed.
        List<String> login = new ArrayList<String>(Arrays.asList(exe(options), "login", "-r", repository));
        if (StringUtils.isNotEmpty(options.getRtcUser()))
            login.addAll(Arrays.asList("-u", options.getRtcUser(), "-P", StringUtils.defaultString(options.getRtcPasswd())));
        run(login);
        run(Arrays.asList(exe(options), "logout", "-r", repository));
    }

    private static String exe(IScmOptions options) {
        // A null or blank setting falls back to lscm, and a set one is used trimmed, so " scm "
        // becomes scm.
        return StringUtils.defaultIfEmpty(StringUtils.trim(options.getRtcExe()), "lscm");
    }

    private static void run(List<String> command) throws ScmCommunicationException {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Closing the child's input means the client reads end-of-stream instead of waiting
            // for input that never comes.
            process.getOutputStream().close();
            // The output is drained on another thread while waitFor blocks, so a client that
            // writes more than the pipe buffer holds cannot stall. Because error output is merged
            // in, one reader gets both.
            CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
            int exit = process.waitFor();
            if (exit != 0)
                throw new ScmCommunicationException("RTC " + command.get(1) + " failed (exit " + exit + "): "
                        + new String(out.join(), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run " + command.get(0) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the interrupt flag, so it is set again for
            // callers to see.
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted while running " + command.get(0), e);
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // A failed read returns the exception text as the output, so the failure message still
            // has content instead of the async task throwing.
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
