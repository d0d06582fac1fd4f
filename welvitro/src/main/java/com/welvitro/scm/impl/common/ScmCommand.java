/*
 * Starts a version-control program as a separate process, optionally feeds it input and collects
 * its standard output. A failed start or a non-zero exit becomes a ScmCommunicationException.
 * Standard error is drained on a second thread while standard output is read to its end, and only
 * then does the code wait for the exit code. parseDate turns the dates such programs print into
 * Date values by trying a list of formats in turn.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;

/**
 * Runs the command line program of a version-control system.
 */
public final class ScmCommand {
    private ScmCommand() {
    }

    /**
     * Runs the command.
     * @param folder where it runs; null for the current folder
     * @param environment variables added to the process's environment; may be null
     * @param input written to its standard input; may be null
     * @return its standard output
     * @throws ScmCommunicationException when it can't be started (then with the cause) or exits with
     * an error (then with no cause and the program's error output)
     */
    public static byte[] run(List<String> command, File folder, Map<String, String> environment, String input)
            throws ScmCommunicationException {
        // the program and its subcommand (the first plain word), never an option's value such as a password
        String name = new File(command.get(0)).getName();
        // Builds the short name used in messages. For ["/usr/bin/cvs", "-Q", "-d",
        // ":pserver:ann@host:/cvsroot", "rls"], the first all-letter argument is "rls", so the
        // name is "cvs rls".
        for (String argument : command.subList(1, command.size())) {
            if (argument.matches("[A-Za-z]+")) {
                name += " " + argument;
                break;
            }
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(command).directory(folder);
            if (environment != null)
                builder.environment().putAll(environment);
            Process process = builder.start();
            // Standard input is closed even when there is no input, so the program sees end of
            // input instead of waiting for more.
            try (OutputStream in = process.getOutputStream()) {
                if (input != null)
                    in.write(input.getBytes(StandardCharsets.UTF_8));
            }
            // Reading standard error on another thread keeps its pipe from filling up and stalling
            // the program while this thread reads standard output.
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            byte[] out = IOUtils.toByteArray(process.getInputStream());
            int exit = process.waitFor();
            // The exception for an error exit carries no cause, which lets callers tell it apart
            // from a failure to start.
            if (exit != 0)
                throw new ScmCommunicationException(name + " failed (exit " + exit + "): " + text(err.join()).trim());
            return out;
        } catch (IOException e) {
            throw new ScmCommunicationException("Could not run " + command.get(0) + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ScmCommunicationException("Interrupted while running " + name, e);
        }
    }

    /**
     * The exception text takes the place of the error output, so a failure message still has
     * something to show.
     */
    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            return e.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    public static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A date as a command line prints it: in one of the patterns (English names), else in one of
     * the date and time styles of the server's or the English locale.
     * @throws ScmCommunicationException when it is in none of them
     */
    public static Date parseDate(String text, String... patterns) throws ScmCommunicationException {
        List<DateFormat> formats = new ArrayList<DateFormat>();
        for (String pattern : patterns)
            formats.add(new SimpleDateFormat(pattern, Locale.ENGLISH));
        // These are tried after the caller's patterns: the full, long, medium and short styles of
        // the server's default locale, then the same four for US English.
        for (Locale locale : new Locale[] { Locale.getDefault(), Locale.US })
            for (int style : new int[] { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT })
                formats.add(DateFormat.getDateTimeInstance(style, style, locale));
        String trimmed = text.trim();
        for (DateFormat format : formats) {
            try {
                // The first format that reads the text wins. DateFormat.parse(String) may stop
                // before the end of the text, so a format that reads only a leading part still
                // counts as a match.
                return format.parse(trimmed);
            } catch (ParseException e) {
                // the next one
            }
        }
        throw new ScmCommunicationException("Unreadable date: " + trimmed);
    }
}
