/*
 * Holds everything needed to send one e-mail: the sender, the recipients and copy lists, the
 * subject, the body, a calendar flag, and the SMTP server with its login. It is a plain mutable
 * holder with no validation. Null fields stay null, and the arrays are stored and returned as they
 * are, so a caller that changes an array after passing it changes the bean.
 */
package com.welvitro.ccollab;

import javax.mail.Address;

/**
 * One e-mail to send: sender, recipients, subject and body, and the SMTP server to send it
 * through (Mailer.createEmailBean fills it, Mailer.sendEmail sends it).
 */
public class EmailBean
{
	private String fromAddress;
	private String fromName;
	private String[] recipientAddresses;
	private String recipientName;
	private String[] cc;
	/**
	 * Unlike the recipients and cc, which hold addresses as text, the blind copies are javax.mail
	 * Address objects.
	 */
	private Address[] bcc;
	private String subject;
	private String message;
	private boolean calendar;
	private String smtpHost;
	/**
	 * The port is kept as text, like the other SMTP settings.
	 */
	private String smtpPort;
	private String smtpUserName;
	private String smtpPassword;

	public String getFromAddress()
	{
		return fromAddress;
	}

	public void setFromAddress( String fromAddress )
	{
		this.fromAddress = fromAddress;
	}

	public String getFromName()
	{
		return fromName;
	}

	public void setFromName( String fromName )
	{
		this.fromName = fromName;
	}

	public String[] getRecipientAddresses()
	{
		return recipientAddresses;
	}

	/**
	 * Named in the singular although it takes the whole array that getRecipientAddresses returns;
	 * the array is kept by reference.
	 */
	public void setRecipientAddress( String[] recipientAddresses )
	{
		this.recipientAddresses = recipientAddresses;
	}

	public String getRecipientName()
	{
		return recipientName;
	}

	public void setRecipientName( String recipientName )
	{
		this.recipientName = recipientName;
	}

	public String[] getCc()
	{
		return cc;
	}

	public void setCc( String[] cc )
	{
		this.cc = cc;
	}

	public Address[] getBcc()
	{
		return bcc;
	}

	public void setBcc( Address[] bcc )
	{
		this.bcc = bcc;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject( String subject )
	{
		this.subject = subject;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	/**
	 * @return true when the message is a calendar invitation rather than plain mail.
	 */
	public boolean isCalendar()
	{
		return calendar;
	}

	public void setCalendar( boolean calendar )
	{
		this.calendar = calendar;
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public void setSmtpHost( String smtpHost )
	{
		this.smtpHost = smtpHost;
	}

	public String getSmtpPort()
	{
		return smtpPort;
	}

	public void setSmtpPort( String smtpPort )
	{
		this.smtpPort = smtpPort;
	}

	public String getSmtpUserName()
	{
		return smtpUserName;
	}

	public void setSmtpUserName( String smtpUserName )
	{
		this.smtpUserName = smtpUserName;
	}

	public String getSmtpPassword()
	{
		return smtpPassword;
	}

	public void setSmtpPassword( String smtpPassword )
	{
		this.smtpPassword = smtpPassword;
	}
}
