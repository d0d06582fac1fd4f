/*
 * Extends JNDIRealm so the LDAP connection password from configuration can be given in encoded
 * form. setConnectionPassword reads a three-character prefix and does one of three things with the
 * rest: Base64-decodes it, passes it to decodeRealmPassword for AES decryption, or keeps the text
 * as given. decodeRealmPassword picks a key size, gets the key from getKey by hashing a fixed
 * keyphrase, then Base64-decodes and decrypts. Crypto failures are logged, and the result is left
 * as an empty string.
 */
package com.welvitro.ccollab.auth;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.realm.JNDIRealm;
import org.apache.commons.codec.binary.Base64;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class CollaboratorJNDIRealm extends JNDIRealm
{
	private static final Log log =
			LogFactory.getLog(CollaboratorJNDIRealm.class);

	private static final String keyphrase = "REPLACE_WITH_KEYPHRASE";

	/**
	 * The key is the leading bytes of a digest of the keyphrase. For 128 bits, SHA-1's 20-byte
	 * digest is cut to its first 16 bytes. For 256 bits, all 32 bytes of the SHA-256 digest are
	 * used. Any other size is rejected.
	 */
	private static SecretKeySpec getKey(int nBits) throws NoSuchAlgorithmException {
		if (nBits == 128 || nBits == 256){
			int nBytes = nBits / 8;
			MessageDigest digest = null;
			if (nBits == 128)
				digest = MessageDigest.getInstance("SHA-1");
			else
				digest = MessageDigest.getInstance("SHA-256");
			digest.update(keyphrase.getBytes(StandardCharsets.UTF_8));
			return new SecretKeySpec(digest.digest(), 0, nBytes, "AES");
		}

		throw new IllegalArgumentException("Presently, only 128 and 256 bit keys are supported.");
	}

	public static String decodeRealmPassword(String ldapPassword, String encodingFormat)
	{
		String encodedPassword = "";
		Cipher cipher = null;
		int nBits = 0;
		String ret = "";

		try {
			// Matching ignores case, so "AES256" selects the 256-bit branch. Both branches use the
			// same transformation and differ only in key length.
			switch(encodingFormat.toLowerCase()){
				case "aes256":
					cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					nBits = 256;
					break;

				case "aes128":
					cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					nBits = 128;
					break;

				// An unknown format is logged and then treated as 128-bit AES instead of failing.
				default:
					log.warn("Unrecognized cipher spec in CollaboratorJNDIRealm, defaulting to aes128: " + encodingFormat);
					cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					nBits = 128;
					break;
			}
		} catch (NoSuchAlgorithmException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}

		try {
			// The cipher is still null if creating it failed above, so init is skipped.
			if(cipher != null){
				cipher.init(Cipher.DECRYPT_MODE, getKey(nBits));
			}
		} catch (InvalidKeyException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}

		// The first three characters are dropped whatever the prefix is. Input shorter than three
		// characters throws here, since no handler covers it.
		encodedPassword = ldapPassword.substring(3); //strip the $n$ prefix
		byte[] encodedPasswordBytes = encodedPassword.getBytes(StandardCharsets.UTF_8);
		byte[] decodedPasswordBytes = null;
		decodedPasswordBytes = Base64.decodeBase64(encodedPasswordBytes);

		try {
			if(cipher != null) {
				byte[] cipherBytes = cipher.doFinal(decodedPasswordBytes);
				ret = new String(cipherBytes, StandardCharsets.UTF_8);
			}
		} catch (IllegalBlockSizeException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		} catch (BadPaddingException e) {
			log.fatal(e.getMessage(), e);
			e.printStackTrace();
		}
		// The result is empty when the cipher could not be created or decryption raised a
		// block-size or padding error.
		return ret;
	}

	@Override
	public void setConnectionPassword(String passwordArg){
		String decodedPassword = "";
		String password = "";
		// A null argument is handled the same way as an empty one.
		if (passwordArg != null){
			password = passwordArg.trim();
		}
		if(!password.equals(""))
		{
			log.debug("raw ldap password received");
			// The prefix chooses how the password is decoded. For example, "$1$aGVsbG8=" is
			// Base64-decoded to "hello", "$2$…" is decrypted with a 128-bit key, and "$3$…" with a
			// 256-bit key.
			if(password.startsWith("$1$")){
				log.debug("base64 format");
				//base64-encoded password, decode here:
				try {
					decodedPassword = new String(Base64.decodeBase64(password.substring(3).getBytes(StandardCharsets.UTF_8)), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.fatal(e.getMessage(), e);
					e.printStackTrace();
				}
			}else if(password.startsWith("$2$")){
				log.debug("aes format");
				//128-bit AES
				decodedPassword = decodeRealmPassword(password, "aes128");
			}else if(password.startsWith("$3$")){
				//256-bit AES
				decodedPassword = decodeRealmPassword(password, "aes256");
			}else{
				// Without a recognised prefix, the trimmed text is used as the plain password.
				decodedPassword = password;
			}
		}
		else
		{
			log.warn("empty connection password?");
		}
		log.debug("setting connectionPassword");
		// This runs on the empty path as well, so a blank or null argument leaves the inherited
		// connection password empty.
		connectionPassword = decodedPassword;
	}
}
