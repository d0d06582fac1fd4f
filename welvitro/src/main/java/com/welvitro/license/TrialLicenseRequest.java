/*
 * Builds a URL-encoded form, posts it with connect and read limits, and returns the trimmed
 * response body only for status 200. Every other outcome becomes an IOException whose message can
 * be shown to the user. The code returned is not checked here.
 */
package com.welvitro.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the licence server for a trial licence code. The server's address is the system property
 * {@link #SERVER_URL_PROPERTY}; there is no default.
 * <p>
 * The request is a form POST to {@code <server>/trial} with {@code product} (a
 * {@link LicenseProduct} token), {@code node} (the server's licence Node ID) and {@code build}.
 * The server answers 200 with the code as the body, or another status with the reason as the
 * body. A code received still has to pass {@link SignedLicense#parse(String)} like any other.
 */
public final class TrialLicenseRequest {
    public static final String SERVER_URL_PROPERTY = "com.welvitro.ccollab.license.server.url";

    /**
     * Applies to both connecting and reading, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private TrialLicenseRequest() {
    }

    /**
     * @return the code the server issued
     * @throws IOException with the reason when no server is configured, it can't be reached or it
     *         refuses
     */
    public static String request(LicenseProduct product, String nodeId, int build) throws IOException {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            throw new IOException("No license server is configured (system property " + SERVER_URL_PROPERTY + ").");
        }
        // Trailing slashes are removed so the joined address has exactly one slash before trial,
        // whether or not the configured address ends in one.
        String address = server.trim().replaceAll("/+$", "") + "/trial";
        // The token and the node are URL-encoded; build is an int and needs no encoding.
        byte[] form = ("product=" + URLEncoder.encode(product.getProductToken(), "UTF-8")
                + "&node=" + URLEncoder.encode(nodeId, "UTF-8")
                + "&build=" + build).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection;
        int status;
        String body;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            status = connection.getResponseCode();
            // HttpURLConnection gives the body of an error status only through getErrorStream,
            // which can be null when the server sent none; that case becomes an empty body.
            InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : readAll(in).trim();
        } catch (IOException e) {
            throw new IOException("Could not reach the license server at " + address + ": " + e.getMessage(), e);
        }
        // Any status but 200, other 2xx codes included, counts as a refusal; the server's reason
        // is added when it sent one.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("The license server refused the trial request (HTTP " + status + ")"
                    + (body.isEmpty() ? "." : ": " + body));
        }
        if (body.isEmpty()) {
            throw new IOException("The license server sent no license code.");
        }
        return body;
    }

    /**
     * Closes the stream it is given and decodes all its bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
