/*
 * Tomcat valve that hands every request straight to the next valve in the pipeline without looking
 * at it. It also keeps a class-wide weak reference to an AuthTicketCheck, which a static setter
 * swaps under the class lock.
 */
package com.welvitro.ccollab.auth;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * AuthTicket checker.
 */
public final class AuthTicketValve extends ValveBase
{
	@Override
    public void invoke(Request request, Response response)
    		throws IOException, ServletException
    {
		getNext().invoke(request, response);
    }

	// No longer used
	public void setCollabDbJndiName(String collabDbJndiName)
	{
	}

	/**
	 * Being weak, this reference lets a registered checker be garbage collected once nothing else
	 * holds it. It starts out empty.
	 */
	private static WeakReference<AuthTicketCheck> checkerRef =
		new WeakReference<AuthTicketCheck>(null);

	@Deprecated
	public static void
		setChecker(AuthTicketCheck checker)
	{
		// Locking on the class object serialises concurrent calls to the static setter.
		synchronized(AuthTicketValve.class)
		{
			checkerRef = new WeakReference<AuthTicketCheck>(checker);
		}
	}
}
