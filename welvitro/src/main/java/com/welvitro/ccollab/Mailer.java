/*
 * Builds and sends plain-text or calendar-invite e-mail through JavaMail. createEmailBean checks
 * the subject, body and sender, then copies the SMTP settings and subject prefix from the engine's
 * system globals into an EmailBean. sendEmail turns that bean into a MimeMessage with
 * createMessage and hands it to Transport. createMessage builds a new Session for each message
 * from timeout defaults, prefixed system properties and the bean's SMTP host, port and
 * credentials. It calls fixMailcap before any content is set, so a text/plain content handler is
 * registered once. Send failures are logged with the message details and rethrown as
 * MessagingException.
 */
package com.welvitro.ccollab;

import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.UtcDateUtils;
import com.welvitro.util.commons.ArrayUtils;
import com.sun.mail.smtp.SMTPSendFailedException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Mailer extends Authenticator {
	// System properties starting with this prefix are passed on to the mail session
	// with the prefix removed.
	//
	// To configure this setting, use a Java command argument like "-Dsmartbear.mail.smtp.port=1025".
	//
	private static final String OUR_SYSPROP_PREFIX = "smartbear.";
	/**
	 * Used for both the connection timeout and the read timeout; JavaMail reads these properties
	 * as strings, so the value is kept as text, and a prefixed system property can replace either
	 * one.
	 */
	private static final String DEFAULT_TIMEOUT = "5000"; // milliseconds
	private static final String SMTP_CONNECTIONTIMEOUT_PROPERTY = "mail.smtp.connectiontimeout";
	private static final String SMTP_TIMEOUT_PROPERTY = "mail.smtp.timeout";

	private static final Log log = LogFactory.getLog(Mailer.class);
	/**
	 * Serves both as the logged text and as the message of the rethrown exception when the server
	 * rejects some recipients.
	 */
	private static final String SMTP_SEND_FAILED_EXCEPTION_MESSAGE = "Sending partially failed because of invalid destination addresses. Check your SMTP server for details on failed addresses.";

	/**
	 * Parses each entry strictly and keeps only the bare address, so one entry holding two
	 * comma-separated addresses yields two results. A null array gives an empty array, and an
	 * entry that fails to parse is dropped with a debug log. Only sendEmail uses the result, to
	 * decide whether any usable To address exists.
	 */
	private static String[] filterRecipientArray(String[] recipientAddressArray) {
		LinkedList<String> okEmails = new LinkedList<String>();
		if (recipientAddressArray == null) {
			return new String[0];
		}
		for (String email : recipientAddressArray) {
			try {
				InternetAddress[] addrs = InternetAddress.parse(email, true);
				for (InternetAddress ia : addrs) {
					// Keep only the bare address part, without the personal name.
					okEmails.add(ia.getAddress());
				}
			} catch (AddressException e) {
				log.debug("Bad address '" + email + "' found when checking recipient array.");
			}
		}
		return okEmails.toArray(new String[0]);
	}

	/**
	 * Synchronized on the class, so sends from different threads go out one at a time. The
	 * filtered To list only decides whether to skip the send; the message itself is built from the
	 * bean's unfiltered To, Cc and Bcc arrays.
	 */
	public static synchronized void sendEmail(EmailBean emailBean) throws javax.mail.MessagingException {
		// && binds tighter than ||, so this reads: no bean, or (no parsable To address and no Cc
		// and no Bcc). A bean whose only recipient is a malformed To entry is skipped with a debug
		// log instead of raising an error.
		if ((emailBean == null)
				|| ArrayUtils.isEmpty(filterRecipientArray(emailBean.getRecipientAddresses()))
				&& ArrayUtils.isEmpty(emailBean.getCc())
				&& ArrayUtils.isEmpty(emailBean.getBcc())) {
			log.debug("Got a zero-recipient message, skipping send.");
		} else {
			try {
				javax.mail.Transport.send(createMessage(emailBean));
			} catch (SMTPSendFailedException smtpSendFailedException) {
				log.error(SMTP_SEND_FAILED_EXCEPTION_MESSAGE + '\n' + smtpSendFailedException.getMessage());
				throw new MessagingException(SMTP_SEND_FAILED_EXCEPTION_MESSAGE,
						smtpSendFailedException);
			} catch (Exception e) {
				String from = StringUtils.defaultIfEmpty(emailBean.getFromAddress(), "<none>");
				String to = ArrayUtils.isEmpty(emailBean.getRecipientAddresses())
						? "<none>" : StringUtils.join(emailBean.getRecipientAddresses(), ",");
				String cc = ArrayUtils.isEmpty(emailBean.getCc())
						? "<none>" : StringUtils.join(emailBean.getCc(), ",");
				String bcc = ArrayUtils.isEmpty(emailBean.getBcc())
						? "<none>" : StringUtils.join(emailBean.getBcc(), ",");
				String subject = StringUtils.defaultIfEmpty(emailBean.getSubject(),
						"<none>");
				String body = StringUtils.defaultIfEmpty(emailBean.getMessage(),
						"<none>");
				StringBuilder sb = new StringBuilder();
				sb.append("Mail from: " + from + "\n");
				sb.append("Mail to: " + to + "\n");
				sb.append("Mail cc: " + cc + "\n");
				sb.append("Mail bcc: " + bcc + "\n");
				sb.append("Mail subject: " + subject + "\n");
				// Caps the logged body: a 200-character body logs its first 80 characters, while a
				// body of 80 characters or fewer is logged whole.
				if (body.length() > 80) {
					sb.append("Mail body (first 80 chars): " + body.substring(0, 80)
							+ "\n");
				} else {
					sb.append("Mail body: " + body);
				}

				log.error("Error sending email: " + e.getMessage());
				log.debug(sb.toString());

				// Keeps the original exception as the cause, so callers still see the underlying
				// failure.
				throw new MessagingException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Convenience form that always builds a non-calendar message.
	 */
	public static EmailBean createEmailBean(Engine engine, String fromAddress,
			String fromName, String recipientAddress[], String recipientName,
			String cc[], Address[] bcc, String subject, String message)
			throws MessagingException {
		return createEmailBean(engine, fromAddress, fromName, recipientAddress,
				recipientName, cc, bcc, subject, message, false);
	}

	/**
	 * Checks run in the order subject, body, sender, SMTP host, so the first problem found is the
	 * one reported. The sender check only looks for an '@'.
	 */
	public static EmailBean createEmailBean(Engine engine, String fromAddress, String fromName,
			String[] recipientAddress, String recipientName, String[] cc, Address[] bcc, String subject, String message, boolean isCalendar) throws MessagingException {
		EmailBean emailBean = new EmailBean();

		if (StringUtils.isBlank(subject)) {
			throw new MessagingException("Empty subject line");
		}

		if (StringUtils.isBlank(message)) {
			throw new MessagingException("Empty message body");
		}

		// Make sure the fromAddress is a valid email address by searching for an '@'.
		if (fromAddress == null || fromAddress.indexOf('@') < 0) {
			throw new MessagingException("Invalid from address: " + fromAddress);
		}

		String smtpHost = engine.getSystemGlobals().getSmtpHost();
		if (smtpHost.length() == 0) {
			throw new MessagingException("No SMTP host has been configured");
		}

		String smtpPort = String.valueOf(engine.getSystemGlobals().getSmtpPort());
		if (smtpPort.length() == 0) {
			throw new MessagingException("No SMTP port has been configured");
		}

		// The SMTP host, port, user name and password are copied into the bean, so createMessage
		// can build a session without the engine.
		emailBean.setSmtpHost(smtpHost);
		emailBean.setSmtpPort(smtpPort);
		emailBean.setSmtpUserName(engine.getSystemGlobals().getSmtpUserName());
		emailBean.setSmtpPassword(engine.getSystemGlobals().getSmtpPassword());

		String subjectPrefix = engine.getSystemGlobals().getMailSubjectPrefix();
		// The prefix is joined with a single space: prefix "[Collab]" and subject "Review 7" give
		// "[Collab] Review 7".
		emailBean.setSubject(subjectPrefix + " " + subject);

		emailBean.setMessage(message);
		emailBean.setFromAddress(fromAddress);
		emailBean.setFromName(fromName);

		emailBean.setRecipientAddress(recipientAddress);
		emailBean.setRecipientName(recipientName);

		emailBean.setCc(cc);
		emailBean.setBcc(bcc);

		emailBean.setCalendar(isCalendar);
		return emailBean;
	}

	/**
	 * Repeats the bean checks because a bean can reach this method without passing through
	 * createEmailBean. It then assembles the session properties, the session, the headers, the
	 * content and the recipients, in that order.
	 */
	public static javax.mail.Message createMessage(EmailBean emailBean) throws javax.mail.MessagingException,
			IOException {
		// Must run before setContent, so that the text/plain content handler is registered when
		// the body is attached.
		fixMailcap();

		// Validity checks
		String subject = emailBean.getSubject();

		if (StringUtils.isBlank(subject)) {
			throw new MessagingException("Empty subject line");
		}

		String message = emailBean.getMessage();
		if (StringUtils.isBlank(message)) {
			throw new MessagingException("Empty message body");
		}

		// Make sure the fromAddress is a valid email address by searching for an '@'.
		String fromAddress = emailBean.getFromAddress();
		if (fromAddress == null || fromAddress.indexOf('@') < 0) {
			throw new MessagingException("Invalid from address: " + fromAddress);
		}
		// end of validity checks
		java.util.Properties props = new Properties();

		// Defaults; they can be overridden by prefixed system properties.
		//
		props.put(SMTP_CONNECTIONTIMEOUT_PROPERTY, DEFAULT_TIMEOUT);
		props.put(SMTP_TIMEOUT_PROPERTY, DEFAULT_TIMEOUT);

		// Copy the prefixed system properties, with the prefix stripped.
		for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
			// Keys are cast to String. Each key that begins with the prefix is copied without it,
			// so the prefixed form of mail.smtp.timeout set to 10000 replaces the 5000 default put
			// just above.
			String key = (String) entry.getKey();
			if (key.startsWith(OUR_SYSPROP_PREFIX)) {
				props.put(key.substring(OUR_SYSPROP_PREFIX.length()), entry.getValue());
			}
		}

		final String username = emailBean.getSmtpUserName();
		final String password = emailBean.getSmtpPassword();

		//These should override any system properties that were set.
		props.put("mail.smtp.host", emailBean.getSmtpHost());
		// Host and port are put after the system-property copy, so the bean's values always win
		// over a prefixed host or port setting.
		props.put("mail.smtp.port", emailBean.getSmtpPort());
		// With partial sending on, a rejected recipient does not stop delivery to the accepted
		// ones; the rejection is reported afterwards as the send-failed exception handled in
		// sendEmail.
		props.put("mail.smtp.sendpartial", Boolean.TRUE);

		Session session;

		// Without a user name the session has no authenticator and SMTP auth stays off. With one,
		// auth and STARTTLS are switched on, and the captured user name and password answer the
		// server's login challenge.
		if (Strings.isNullOrEmpty(username)) {
			// No sanity check on the values here.
			session = Session.getInstance(props);
		} else {
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");
			session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			});
		}

		Message msg = new MimeMessage(session);
		// encodeForHeader lets non-ASCII characters in the subject survive as an encoded word;
		// plain ASCII passes through unchanged.
		msg.setSubject(encodeForHeader(emailBean.getSubject()));
		msg.setSentDate(UtcDateUtils.UTC());

		// A calendar message is a one-part multipart whose part carries the calendar Content-Class
		// header and a text/calendar type with method REQUEST; any other message is a single UTF-8
		// text/plain body.
		if (emailBean.isCalendar()) {
			// For calendar creation
			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setHeader("Content-Class", "urn:content-classes:calendarmessage");
			messageBodyPart.setHeader("Content-ID", "calendar_message");

			// The charset parameter in the type makes ByteArrayDataSource store the string as
			// UTF-8 bytes.
			DataHandler dh = new DataHandler(new ByteArrayDataSource(
					message, "text/calendar;method=REQUEST;charset=\"UTF-8\""));

			messageBodyPart.setDataHandler(dh);

			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);

			msg.setContent(multipart);
		} else {
			msg.setContent(message, "text/plain;charset=\"UTF-8\"");
		}
		msg.setFrom(createAddress(emailBean.getFromAddress(), emailBean.getFromName()));

		String[] toAddresses = emailBean.getRecipientAddresses();
		String[] ccAddresses = emailBean.getCc();
		Address[] bcc = emailBean.getBcc();
		// The check uses the raw arrays; blank entries are skipped below, not rejected here.
		if (ArrayUtils.isEmpty(toAddresses) && ArrayUtils.isEmpty(ccAddresses)
				&& ArrayUtils.isEmpty(bcc)) {
			throw new MessagingException("Empty to, cc and bcc message?!");
		}

		if (!ArrayUtils.isEmpty(toAddresses)) {
			// Every To and Cc entry gets the bean's single recipient name as its personal name.
			for (String nextToAddress : toAddresses) {
				if (StringUtils.isNotBlank(nextToAddress)) {
					msg.addRecipient(Message.RecipientType.TO,
							createAddress(nextToAddress, emailBean.getRecipientName()));
				}
			}
		}

		if (!ArrayUtils.isEmpty(ccAddresses)) {
			for (String nextCcAddress : ccAddresses) {
				if (StringUtils.isNotBlank(nextCcAddress)) {
					msg.addRecipient(Message.RecipientType.CC,
							createAddress(nextCcAddress, emailBean.getRecipientName()));
				}
			}
		}

		// Bcc entries are already Address objects and are added as given, without a personal name.
		if (!ArrayUtils.isEmpty(bcc)) {
			msg.addRecipients(Message.RecipientType.BCC, bcc);
		}

		return msg;
	}

	/**
	 * Create an InternetAddress using the best method we can.
	 *
	 * @param address a non-blank address
	 * @param name    an optional name to associate with the address
	 *
	 * @return an InternetAddress
	 */
	private static InternetAddress createAddress(String address, String name)
			throws javax.mail.MessagingException {

		InternetAddress toAddr;
		try {
			// A parse failure becomes a MessagingException naming the bad address; the original
			// AddressException is not attached as its cause.
			toAddr = new InternetAddress(address);
		} catch (AddressException ae) {
			throw new MessagingException("Illegal address: \"" + address + "\"");
		}

		// A blank name leaves the address bare; otherwise the trimmed name is stored and encoded
		// as UTF-8 in the header.
		if (!StringUtils.isBlank(name)) {
			try {
				toAddr.setPersonal(name.trim(), "UTF-8");
			} catch (UnsupportedEncodingException ueee) {
				// ignore
			}
		}

		return toAddr;
	}

	/**
	 * The body runs at most once, because the flag is set even when building the map fails, so a
	 * broken mailcap file is reported once and not retried. The new MailcapCommandMap becomes the
	 * default CommandMap for every later lookup that relies on the default.
	 */
	private static synchronized void fixMailcap() {
		if (mailcapIsFixed) {
			return;
		} else {
			try {
				MailcapCommandMap mc = new MailcapCommandMap();
				mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
				CommandMap.setDefaultCommandMap(mc);
			} catch (NullPointerException npe) {
				log.error("Error parsing mailcap file .mailcap in " + System.getProperty("user.home")
						+ ".  Check that this file conforms to the mailcap specification (RFC 1524).");
			}
			mailcapIsFixed = true;
		}
	}

	/**
	 * Read and written only inside the synchronized fixMailcap.
	 */
	private static boolean mailcapIsFixed = false;

	/**
	 * Returns null when the user has no e-mail, or when the e-mail cannot be parsed (that case
	 * also logs a warning), so callers must check for null. The display name becomes the personal
	 * part of the address.
	 */
	public static Address addressForUser(User user) {
		String email = user.getEmail();
		if (StringUtils.isBlank(email)) {
			return null;
		}

		String personal = user.getDisplayName();

		try {
			return createAddress(email, personal);
		} catch (MessagingException me) {
			log.warn("Could not create email for user " + user.toString(), me);
			return null;
		}
	}

	/**
	 * Non-ASCII text comes back as a UTF-8 encoded word, with MimeUtility choosing the encoding;
	 * pure ASCII is returned as it is.
	 */
	public static String encodeForHeader(String unencoded) {
		try {
			return MimeUtility.encodeText(unencoded, "UTF-8", null);
		} catch (UnsupportedEncodingException uee) {
			// UTF-8 is always supported; fall back to the raw text just in case.
			return unencoded;
		}
	}
}
