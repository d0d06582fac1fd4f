/*
 * parse takes a code through four steps in order: split it at its single dot, Base64-decode both
 * halves, check the Ed25519 signature against a key built once when the class loads, and then read
 * the name=value pairs into an immutable instance. Every failure leaves parse as an
 * IllegalArgumentException whose message can be shown to the user. The fields are read only after
 * the signature has passed. The getters return the parsed values, the Date objects as stored.
 */
package com.welvitro.license;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * One licence code as issued by the licence authority, after its signature has been verified.
 * <p>
 * A code is {@code <payload>.<signature>}, both Base64 (URL alphabet, no padding). The payload is
 * UTF-8 text of {@code name=value} pairs separated by {@code ;}: {@code product} (a
 * {@link LicenseProduct} token), {@code node} (the server's licence Node ID), {@code company} (the
 * company key, {@code trial} for trials), {@code fixed} and {@code floating} (seats),
 * {@code expires} and {@code upgrades} (dates, {@code yyyy-MM-dd} UTC). The signature is Ed25519
 * over the payload bytes.
 * <p>
 * The verification key is the Ed25519 point whose encoding is the SHA-256 hash of
 * {@link #VERIFICATION_KEY_PHRASE}: a point taken from a hash has no known private key, so no code
 * made by anyone passes {@link #parse(String)}.
 */
public final class SignedLicense {
    static final String VERIFICATION_KEY_PHRASE = "welvitro licence verification key #0";

    /**
     * If the runtime lacks Ed25519, the IllegalStateException from verificationKey makes class
     * initialization fail, so no SignedLicense method can run.
     */
    private static final PublicKey VERIFICATION_KEY = verificationKey();

    private final String productToken;
    private final String nodeId;
    private final String companyKey;
    private final int fixedSeats;
    private final int floatingSeats;
    private final Date expires;
    private final Date upgradesUntil;

    /**
     * Reads the seven fields a payload must carry. A missing or empty field, a non-integer seat
     * count or a date not in yyyy-MM-dd form throws, and parse turns that into its
     * malformed-contents message.
     */
    private SignedLicense(Map<String, String> fields) throws ParseException {
        productToken = required(fields, "product");
        nodeId = required(fields, "node");
        companyKey = required(fields, "company");
        fixedSeats = Integer.parseInt(required(fields, "fixed"));
        floatingSeats = Integer.parseInt(required(fields, "floating"));
        expires = dateFormat().parse(required(fields, "expires"));
        upgradesUntil = dateFormat().parse(required(fields, "upgrades"));
    }

    /**
     * Reads and verifies one code.
     *
     * @throws IllegalArgumentException with the reason when the code is malformed or its
     *         signature does not verify
     */
    public static SignedLicense parse(String code) {
        // A null code is treated as empty text, which then fails the dot check below.
        String text = code == null ? "" : code.trim();
        int dot = text.indexOf('.');
        // dot <= 0 rejects a missing dot and an empty payload; comparing with lastIndexOf rejects
        // a second dot, since the URL Base64 alphabet has no dot.
        if (dot <= 0 || dot != text.lastIndexOf('.')) {
            throw new IllegalArgumentException("The license code is not in the form payload.signature (two Base64 texts joined by a dot).");
        }
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(text.substring(0, dot));
            signature = Base64.getUrlDecoder().decode(text.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The license code contains characters that do not belong in a code.");
        }
        if (!verify(payload, signature)) {
            throw new IllegalArgumentException("The license code's signature is not valid.");
        }
        Map<String, String> fields = new HashMap<String, String>();
        // Pairs with no '=', or with '=' as the first character, are skipped; a repeated name
        // keeps its last value, and names and values are trimmed.
        for (String pair : new String(payload, StandardCharsets.UTF_8).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        try {
            return new SignedLicense(fields);
        } catch (ParseException | NumberFormatException e) {
            throw new IllegalArgumentException("The license code's contents are malformed: " + e.getMessage());
        }
    }

    /**
     * Any GeneralSecurityException, such as a signature the verifier cannot read, counts as not
     * verified instead of escaping parse.
     */
    private static boolean verify(byte[] payload, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(VERIFICATION_KEY);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** Decodes the hash of the phrase as an encoded Ed25519 point (RFC 8032, 5.1.3). */
    private static PublicKey verificationKey() {
        try {
            byte[] encoded = MessageDigest.getInstance("SHA-256")
                    .digest(VERIFICATION_KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
            // RFC 8032 encodes the point little-endian, so the bytes are reversed for BigInteger,
            // which reads big-endian.
            byte[] bigEndian = new byte[encoded.length];
            for (int i = 0; i < encoded.length; i++) {
                bigEndian[i] = encoded[encoded.length - 1 - i];
            }
            // The top bit of the encoding's last byte is the x sign bit, which now sits in
            // bigEndian[0]; it is read and then cleared so the remaining 255 bits give the y
            // coordinate.
            boolean xOdd = (bigEndian[0] & 0x80) != 0;
            bigEndian[0] &= 0x7f;
            // The signum 1 makes BigInteger read the bytes as unsigned.
            EdECPoint point = new EdECPoint(xOdd, new BigInteger(1, bigEndian));
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new EdECPublicKeySpec(NamedParameterSpec.ED25519, point));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Ed25519 is not available in this Java runtime", e);
        }
    }

    private static String required(Map<String, String> fields, String name) throws ParseException {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new ParseException("no " + name, 0);
        }
        return value;
    }

    /**
     * A new format is made on every call because SimpleDateFormat is not thread-safe; UTC fixes
     * the day boundary, and non-lenient parsing rejects impossible values such as a 13th month
     * instead of rolling them over.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    public String getProductToken() {
        return productToken;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getCompanyKey() {
        return companyKey;
    }

    public int getFixedSeats() {
        return fixedSeats;
    }

    public int getFloatingSeats() {
        return floatingSeats;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getUpgradesUntil() {
        return upgradesUntil;
    }
}
