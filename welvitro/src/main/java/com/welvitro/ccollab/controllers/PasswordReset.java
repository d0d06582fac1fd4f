/*
 * Page for resetting a password by login name, open to users who are logged in and to those who
 * are not. doInit builds a one-field form. doPageLoad refuses when built-in authentication is off;
 * otherwise, on a successful submit, it calls resetPassword, which stores a new random password
 * and mails it to the user's address. The result is shown on this page to anonymous users and
 * passed to the dashboard through Home for logged-in users, while CollabException messages become
 * page errors.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.EmailBean;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputText;
import com.welvitro.utils.Hashing;

import java.io.IOException;
import java.text.MessageFormat;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/**
 * Allows a user to reset their password.
 *
 */
public class PasswordReset extends HtmlPageController
{
	/**
	 * MessageFormat fills {0} with the product name (used twice), {1} with the new password and
	 * {2} with the requesting address.
	 */
	private static final String PASSWORD_RESET_EMAIL =
		"You (or someone purporting to be you) requested your {0} password be reset.  Your new password is: \n\t{1}\n\n" +
			"You are advised to login to {0} and reset your password to a more memorable password on your User Preferences page.\n\n" +
			"If you did not request a password change, your system administrator may be able to help you.  The password reset request came from the following IP address: {2}";


	private Form passwordResetForm;
	private InputText userLoginInput;

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();

		passwordResetForm = new Form( "passwordReset" );
		passwordResetForm.setDefaultInputWidth( 60 );
		passwordResetForm.setSubmitTitle( "Reset Password" );
		passwordResetForm.setEncodedTitle( "" );
		passwordResetForm.setHasRevert( false );

		userLoginInput = new InputText();
		userLoginInput.setName( "userLogin" );
		userLoginInput.setTitle( "Username" );
		userLoginInput.setMinLength( 1 );
		passwordResetForm.addInput( userLoginInput );

		addForm( passwordResetForm );
	}

	@Override
	public Controller doPageLoad( boolean fillFormSuccessful ) throws CollabException
	{
		Controller redirect = super.doPageLoad( fillFormSuccessful );
		if( redirect != null )
		{
			return redirect;
		}

		// With built-in authentication off, no reset ever happens: a logged-in user is sent to the
		// dashboard with the error, and an anonymous user sees the error here with no form,
		// because print checks the same setting.
		if( !CollabConfig.instance.isCollaboratorAuthentication() )
		{
			if( getCurrentUser() != null )
			{
				// we aren't allowed to stay on this page without being logged out
				Controller response = new Home(); // many potential places to go here.  Home is convenient.
				response.appendError( "Password reset not available when using LDAP authentication." );
				return response;
			}
			else
			{
				appendError( "Password reset not available when using LDAP authentication." );
				return null;
			}
		}

		if( fillFormSuccessful )
		{
			// A reset needs both a successful form fill and a submission of this form.
			if( passwordResetForm.wasSubmitted() )
			{
				String login = userLoginInput.getValue();
				try
				{
					String message = resetPassword( engine, login, getRequest().getRemoteAddr() );
					String contextPath = getRequest().getContextPath();

					// handle being logged in and show an appropriate stateful message
					boolean authenticated = getCurrentUser() != null;
					// Anonymous users get the message with a link to the context root so they can
					// log in; logged-in users are redirected through Home with the message
					// instead.
					if( !authenticated )
					{
						appendMessage( message + "  <a href=\"" + contextPath + "/\">Return to login.</a>" );
					}
					else
					{
						Home home = new Home();
						home.appendMessage( message );
						return home;
					}
				}
				catch( CollabException e )
				{
					// These messages are written for the user and are shown as they are, including
					// the one saying the password was changed but the mail failed.
					appendError( e.getMessage() );
				}
			}
		}

		return null;
	}

	/**
	 * Gives the user with the login a new random password and mails it to the user's e-mail
	 * address; the request came from the remote address.
	 *
	 * @return the message for the user
	 * @throws CollabException with the message for the user when the password could not be reset
	 *             or mailed
	 */
	public static String resetPassword( Engine engine, String login, String remoteAddress ) throws CollabException
	{
		// An unknown login fails before anything is changed.
		User user = engine.userByLogin( login );
		if( user == null )
		{
			throw new CollabException( "Could not find user with login: " + login );
		}
		// The blank-email check comes before the password change, because mail is the only way the
		// new password reaches the user.
		if( StringUtils.isBlank( user.getEmail() ) )
		{
			throw new CollabException( "Cannot reset your password because your account has no configured email address.  Contact your system administrator for assistance (" + getSysadminInfo( engine ) + ")." );
		}
		SystemGlobals globals = engine.getSystemGlobals();

		// OK, reset it
		String password = Hashing.getGuid();

		user.setPasswordPlainText( password );
		// The new password is saved before the mail is sent, so a mail failure leaves the password
		// changed, and the error thrown below says so.
		user.save( true );

		try
		{
			String message = MessageFormat.format( PASSWORD_RESET_EMAIL, Product.getFeatures().getName(), password, remoteAddress );

			String[] toAddress = new String[]{ user.getEmail() };

			// The mail uses the system's default from address and has the user's address as its
			// only recipient.
			EmailBean email = Mailer.createEmailBean( engine, globals.getDefaultFromAddress(),
				"", toAddress, user.getDisplayName(), null, null, "Password reset request", message );
			Mailer.sendEmail( email );
		}
		catch( MessagingException me )
		{
			// The mail failure is logged with its cause, while the user gets only the message
			// below.
			LogFactory.getLog( PasswordReset.class ).error( "Could not send password reset email to " + login, me );
			throw new CollabException( "Your password has been reset, but an error occurred sending you a confirmation email.  Please contact your system administrator for assistance (" + getSysadminInfo( engine ) + ")." );
		}
		return "Your password has been reset.  You should receive an email soon with the new password.  If you do not, contact your system administrator for assistance (" + getSysadminInfo( engine ) + ").";
	}

	/**
	 * Joins the system user's display name, email and phone, each only when it is not blank, with
	 * a space after the name and after the email; for example, a name "Admin" and phone "123" with
	 * no email give "Admin 123", and a user with only a name gives "Admin " with a trailing space.
	 */
	private static String getSysadminInfo( Engine engine )
	{
		User sysadmin = engine.userGetSystem();

		StringBuilder sysadminInfo = new StringBuilder();
		if( StringUtils.isNotBlank( sysadmin.getDisplayName() ) )
		{
			sysadminInfo.append( sysadmin.getDisplayName() ).append( " " );
		}

		if( StringUtils.isNotBlank( sysadmin.getEmail() ) )
		{
			sysadminInfo.append( sysadmin.getEmail() ).append( " " );
		}

		if( StringUtils.isNotBlank( sysadmin.getPhone() ) )
		{
			sysadminInfo.append( sysadmin.getPhone() );
		}

		return sysadminInfo.toString();
	}

	@Override
	public String getHelpContextToken()
	{
		return null;
	}

	@Override
	public String getPageTitle()
	{
		return "Password Reset";
	}

	@Override
	public void print( HtmlWriter out ) throws IOException, CollabException
	{
		// only show the form when built-in authentication is in use
		if( CollabConfig.instance.isCollaboratorAuthentication() )
		{
			passwordResetForm.printAsLongForm( this, out );
		}
	}

	@Override
	public boolean requiresLogin()
	{
		return false;
	}
}
