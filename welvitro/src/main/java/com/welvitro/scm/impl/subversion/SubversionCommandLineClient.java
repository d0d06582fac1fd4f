/*
 * Builds svn command lines with credential and configuration-folder options, runs them as child
 * processes and hands back standard output, raising ScmCommunicationException when svn can't start
 * or exits nonzero. run and runXml are the non-interactive path used by the repository classes;
 * acceptServerCertificate is the one interactive call and feeds its answer on standard input.
 * runXmlOrNull tells a plain exit failure, whose exception has no cause, from start, I/O or parse
 * failures, which carry one.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Runs the svn executable with the configured credentials.
 */
public class SubversionCommandLineClient {
    private final String exe;
    private final String user;
    private final String password;
    private final File configDir;

    /**
     * @param exe the svn executable; blank for "svn" on the path
     * @param user blank to use svn's stored credentials
     * @param configDir svn's configuration folder (certificates and credentials it keeps); null for the default
     */
    public SubversionCommandLineClient(String exe, String user, String password, File configDir) {
        // A null or whitespace-only exe becomes "svn", so the executable is looked up on the path.
        this.exe = StringUtils.defaultIfEmpty(StringUtils.trim(exe), "svn");
        this.user = user;
        this.password = password;
        this.configDir = configDir;
    }

    /**
     * Accepts the repository server's certificate for good, as a user answering "p" at svn's prompt
     * would, so that later non-interactive commands reach the server.
     */
    public void acceptServerCertificate(String url, IProgressMonitor monitor) throws ScmCommunicationException {
        monitor.subTask("Accepting the certificate of " + url);
        // Runs without --non-interactive so svn can prompt; because "p" occupies standard input, a
        // configured password goes on the command line instead (see execute).
        execute(false, "p\n", "info", url);
    }

    /**
     * Runs svn non-interactively.
     * @return its standard output
     * @throws ScmCommunicationException when svn can't be started or exits with an error
     */
    byte[] run(String... args) throws ScmCommunicationException {
        return execute(true, null, args);
    }

    /**
     * The output as XML, or null when svn exits with an error (no such path, not a working copy...).
     */
    Document runXmlOrNull(String... args) throws ScmCommunicationException {
        try {
            return runXml(args);
        } catch (ScmCommunicationException e) {
            // Only the nonzero-exit exception is built without a cause; failures to start svn,
            // interruption and unreadable XML keep theirs and are rethrown.
            if (e.getCause() != null)
                throw e;
            return null;
        }
    }

    Document runXml(String... args) throws ScmCommunicationException {
        byte[] out = run(args);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration in svn's output makes parsing fail with a SAXException,
            // reported below as an unreadable answer.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(out));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ScmCommunicationException("Unreadable answer from svn " + args[0] + ": " + e.getMessage(), e);
        }
    }

    private byte[] execute(boolean nonInteractive, String input, String... args) throws ScmCommunicationException {
        List<String> command = new ArrayList<String>();
        command.add(exe);
        command.addAll(Arrays.asList(args));
        // With --non-interactive, a missing credential or unknown certificate ends in an error
        // exit instead of svn waiting on standard input.
        if (nonInteractive)
            command.add("--non-interactive");
        if (StringUtils.isNotEmpty(user)) {
            command.add("--username");
            command.add(user);
            // the password goes through standard input where that is free, so no process list shows it
            if (input == null) {
                command.add("--password-from-stdin");
                // A null password is sent as an empty line.
                input = StringUtils.defaultString(password) + "\n";
            } else {
                // When standard input carries another answer (the certificate prompt), the
                // password has to go on the command line.
                command.add("--password");
                command.add(StringUtils.defaultString(password));
            }
            // --no-auth-cache keeps svn from storing these credentials in its configuration
            // folder.
            command.add("--no-auth-cache");
        }
        if (configDir != null) {
            command.add("--config-dir");
            command.add(configDir.getPath());
        }
        try {
            Process process = new ProcessBuilder(command).start();
            // Closing standard input right after the optional write lets svn see end of input
            // instead of waiting for more.
            try (OutputStream in = process.getOutputStream()) {
                if (input != null)
                    in.write(input.getBytes(StandardCharsets.UTF_8));
            }
            // Standard error is drained on another thread while standard output is read here, so
            // svn can't stall on a full error pipe; err is joined only to build the failure
            // message.
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            byte[] out = IOUtils.toByteArray(process.getInputStream());
            int exit = process.waitFor();
            if (exit != 0)
                throw new ScmCommunicationException("svn " + args[0] + " failed (exit " + exit + "): "
                        + new String(err.join(), StandardCharsets.UTF_8).trim());
            return out;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run " + exe + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted while running svn", e);
        }
    }

    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // A failure reading standard error becomes the message text itself, so it still shows
            // up in the exception instead of being lost on the other thread.
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }
}
