package com.welvitro.ccollab.auth;

import org.apache.catalina.connector.Request;

/**
 * Authentication Check for AuthTicket.
 */
public interface AuthTicketCheck
{
	/**
	 * @return true if the ticket is authenticated
	 */
	boolean authenticate(Request request);
}
