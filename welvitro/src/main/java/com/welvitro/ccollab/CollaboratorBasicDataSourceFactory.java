/*
 * Decrypts the password of a pooled database data source as a JNDI factory creates it, and
 * encrypts passwords from the command line for later use. getObjectInstance lets the parent
 * factory build the BasicDataSource, then checks the password's three-character prefix: $1$ marks
 * Base64 text, while $2$ and $3$ mark AES ciphertext under a 128- or 256-bit key. Both AES
 * directions take their key from getKey, which hashes one fixed keyphrase, so
 * encodeDataSourcePassword and decodeDataSourcePassword reverse each other for the same format.
 * main asks for a cleartext password and a format, then prints the prefixed text that
 * getObjectInstance can decode.
 */
package com.welvitro.ccollab;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;
import javax.naming.Name;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

public class CollaboratorBasicDataSourceFactory extends BasicDataSourceFactory {

    private static final Log log =
            LogFactory.getLog(CollaboratorBasicDataSourceFactory.class);

    private static final String keyphrase = "<SECRET_KEYPHRASE>";

    @SuppressWarnings("rawtypes")
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws SQLException {

        // The parent factory reads the configured properties and builds the data source; this
        // override only rewrites its password afterwards.
        Object dsObj = super.getObjectInstance(obj, name, nameCtx, environment);
        
        if (dsObj != null) {
            log.debug("dsObj is not null");
            // The cast relies on the parent factory returning a BasicDataSource.
            BasicDataSource ds = (BasicDataSource) dsObj;
            // Empty or absent passwords are left alone, and a password with none of the three
            // prefixes passes through unchanged as cleartext.
            if (!Strings.isNullOrEmpty(ds.getPassword())) {
    
                // The trimmed copy drives the prefix tests and the Base64 path, but the AES paths
                // pass ds.getPassword() untrimmed, so their substring(3) assumes no leading
                // whitespace.
                String dsPassword = ds.getPassword().trim();
                log.debug("dsPassword is set");
    
                /*
                 *  Base64 encoding of the password.  Only use if $1$ prefix.
                 */
                if (dsPassword.startsWith("$1$")) {
                    log.debug("base64 format");
                    // Drops the prefix and decodes the rest, e.g. "$1$cGFzcw==" becomes "pass".
                    ds.setPassword(new String(Base64.decodeBase64(dsPassword.substring(3).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
                }
                /* 
                 * AES128 encoding of the password.  Only use if $2$ prefix.
                 */
                else if (dsPassword.startsWith("$2$")) {
                    log.debug("aes128 format");
                    // Decryption errors are logged rather than thrown, so on failure the data
                    // source receives an empty password.
                    ds.setPassword(decodeDataSourcePassword(ds.getPassword(), "aes128"));
                }
                /* 
                 * AES256 encoding of the password.  Only use if $3$ prefix.
                 */
                else if (dsPassword.startsWith("$3$")) {
                    log.debug("aes256 format");
                    ds.setPassword(decodeDataSourcePassword(ds.getPassword(), "aes256"));
                }
            }
        }
        else {
            // A null result is still returned to the caller unchanged.
            log.warn("got a null datasource object!");
        }
        return dsObj;
    }

    /**
     * Hashes the keyphrase and keeps the first bits/8 bytes: SHA-1 gives 20 bytes, of which 16
     * form the 128-bit key, and SHA-256 gives exactly the 32 bytes a 256-bit key needs. Other
     * sizes are rejected.
     */
    private static SecretKeySpec getKey(int bits) throws NoSuchAlgorithmException {

        if ((bits != 128) && (bits != 256)) {
            throw new IllegalArgumentException("Presently, only 128 and 256 bit keys are supported.");
        }

        int bytes = bits / 8;
        MessageDigest digest = null;   // key generator

        // generate a key from a predefined "secret keyphrase".

        if (bits == 128) {
            digest = MessageDigest.getInstance("SHA-1");
        } else {
            digest = MessageDigest.getInstance("SHA-256");
        }

        // A new digest is made on every call, so the same keyphrase always yields the same key.
        digest.update(keyphrase.getBytes(StandardCharsets.UTF_8));

        return new SecretKeySpec(digest.digest(), 0, bytes, "AES");
    }

    /**
     * Expects the prefix to still be attached and skips three characters without checking which
     * prefix it is; only encodingFormat picks the key size, and unknown formats fall back to 128
     * bits. Any crypto failure is logged and the method returns an empty string instead of
     * throwing.
     */
    public static String decodeDataSourcePassword(String dsPassword, String encodingFormat) {

        Cipher cipher = null;
        int bits = 0;
        String ret = "";

        try{
            switch (encodingFormat.toLowerCase())
            {
                case "aes256":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 256;
                    break;
                case "aes128":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;
                    break;
                default:
                    // Default to aes128.
                    log.warn("Unrecognized cipher spec in CollaboratorJNDIRealm, defaulting to aes128: " + encodingFormat);
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;
                    break;
            }
        } catch (NoSuchAlgorithmException ne) {
            log.fatal(ne.getMessage(), ne);
            ne.printStackTrace();
        } catch (NoSuchPaddingException pe) {
            log.fatal(pe.getMessage(), pe);
            pe.printStackTrace();
        }
        try {
            // If cipher creation failed above, cipher stays null, both later steps are skipped,
            // and ret stays empty.
            if (cipher != null) {
                cipher.init(Cipher.DECRYPT_MODE, getKey(bits));
            }
        } catch (InvalidKeyException ike) {  // thrown by cipher.init().
            log.fatal(ike.getMessage(), ike);
            ike.printStackTrace();
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }

        // The text after the prefix is the Base64 form of the AES ciphertext.
        byte[] encodedPassword = Base64.decodeBase64(dsPassword.substring(3).getBytes(StandardCharsets.UTF_8));
        try {
            if (cipher != null) {
                // doFinal strips the PKCS5 padding; a wrong key or damaged text usually shows up
                // here as a BadPaddingException.
                ret = new String (cipher.doFinal(encodedPassword), StandardCharsets.UTF_8);
            }
        } catch (IllegalBlockSizeException ibse) {
            log.fatal(ibse.getMessage(), ibse);
            ibse.printStackTrace();
        } catch (BadPaddingException bpe) {
            log.fatal(bpe.getMessage(), bpe);
            bpe.printStackTrace();
        }
        return(ret);
    }

    /**
     * Returns the prefix followed by the Base64 ciphertext. A 5-byte password pads to one 16-byte
     * block, which Base64 turns into 24 characters, giving 27 characters in all. If encryption
     * fails, only the prefix is returned.
     */
    public static String encodeDataSourcePassword(String cleartextPassword, String encodingFormat) {

        Cipher cipher = null;
        int bits = 0;
        String ret = "";

        try{
            switch (encodingFormat.toLowerCase())
            {
                case "aes256":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 256;
                    // The prefixes match the ones getObjectInstance dispatches on, so the output
                    // can be decoded with the same key size.
                    ret = "$3$";
                    break;
                case "aes128":
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;
                    ret = "$2$";
                    break;
                default:
                    // Default to aes128.
                    log.warn("Unrecognized cipher spec in CollaboratorJNDIRealm, defaulting to aes128: " + encodingFormat);
                    cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    bits = 128;
                    ret = "$2$";
                    break;
            }
        } catch (NoSuchAlgorithmException ne) {
            log.fatal(ne.getMessage(), ne);
            ne.printStackTrace();
        } catch (NoSuchPaddingException pe) {
            log.fatal(pe.getMessage(), pe);
            pe.printStackTrace();
        }

        try {
            if (cipher != null) {
                cipher.init(Cipher.ENCRYPT_MODE, getKey(bits));
            }
        } catch (InvalidKeyException ike) {  // thrown by cipher.init().
            log.fatal(ike.getMessage(), ike);
            ike.printStackTrace();
        } catch (Exception e) {
            log.fatal(e.getMessage(), e);
            e.printStackTrace();
        }
        try {
            if (cipher != null) {
                ret += new String(Base64.encodeBase64(cipher.doFinal(cleartextPassword.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (IllegalBlockSizeException ibse) {
            log.fatal(ibse.getMessage(), ibse);
            ibse.printStackTrace();
        } catch (BadPaddingException bpe) {
            log.fatal(bpe.getMessage(), bpe);
            bpe.printStackTrace();
        }

        return(ret);
    }

    /**
     * Interactive only: any command-line argument makes it exit with status 1.
     */
    public static void main(String [] args) {
        String rawPassword = "";
        String encodingFormat = "";

        if (args.length == 0) {
            // prompt for password and display coded text.
            System.out.println("Cleartext password?");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                rawPassword = in.readLine();
                // readLine returns null at end of input; the value is only trimmed when present.
                if (rawPassword != null) rawPassword = rawPassword.trim();

                System.out.println("Encoding format? (presently supported: aes128, aes256)");

                encodingFormat = in.readLine();
                if (encodingFormat != null) encodingFormat = encodingFormat.trim();
                // Only the exact lowercase names are accepted here, although
                // encodeDataSourcePassword lowercases its argument. A null format at end of input
                // also fails this test and exits.
                if (!"aes128".equals(encodingFormat) && !"aes256".equals(encodingFormat)) {
                    System.err.println("Unrecognized format \"" + encodingFormat + "\", exiting.");
                    System.exit(1);
                }
            } catch (IOException ioex) {
                // After an I/O error it carries on with what was read; an unread format stays
                // empty, which encodeDataSourcePassword treats as aes128 after a warning.
                ioex.printStackTrace();
            }
        }
        else {
            System.err.println("Please execute this command without arguments and follow the prompts.");
            System.exit(1);
        }

        System.out.println("Encoded password:");
        // The printed text carries its prefix and is ready for getObjectInstance to decode.
        System.out.println(encodeDataSourcePassword(rawPassword, encodingFormat));
    }
}
