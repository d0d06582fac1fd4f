package com.welvitro.html.form;

import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Input for email addresses. Tests using mostly a regular expression, but also employs the more sophisticated test in
 * {@link InternetAddress}.
 */
public class InputEmail extends InputText {

	public InputEmail() {
		super();
		setWidth(60);
		setMaxLength(128);
	}

	@Override
	public String validateImpl() {
		// let super validate first
		String problem;
		if ((problem = super.validateImpl()) != null)
			return problem;

		String addr = getValue();

		// The value is not trimmed, so only a truly empty string is accepted as "no address".
		if (addr == null || addr.length() == 0)
			return null; // Nothing entered... empty email is allowed

		// try super-simple regex first... it is a faster test
		if (!regexEmail.matcher(addr).matches())
			return "Invalid email address format";

		// have to test for validity on a more complex level
		try {
			// The regex above only requires text on both sides of an '@'. The InternetAddress
			// constructor does the strict parse and throws on a malformed address.
			new InternetAddress(addr);
			return null;
		} catch (AddressException e) {
			// The parser's message is returned as the validation error.
			return e.getMessage();
		}
	}

	/**
	 * Regular expression for formal test of email address.
	 */
	private static Pattern // match however many characters, and an @, and however many more characters
	regexEmail = Pattern.compile("^.+@.+$");

}
