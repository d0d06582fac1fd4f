/*
 * Contract for checking a user's login. An implementation first receives the servlet context, then
 * answers either a plain error message or an AuthenticationResult that also reports membership in
 * an administrator role. AuthenticationResult is a mutable holder that the implementation fills
 * in.
 */
package com.welvitro.ccollab.auth;

import javax.servlet.ServletContext;

/**
 * Checks a login and password. UserAuthenticators makes one (the class named by a system property,
 * TomcatUserAuthenticator by default) and hands it the servlet context.
 */
public interface UserAuthenticator {

	/**
	 * UserAuthenticators passes the servlet context here before the instance is used.
	 */
	void setContext(ServletContext context);

	/**
	 * @return null when the login and password are right, else why not.
	 */
	String authenticateUser(String username, String password);

	/**
	 * @param adminRoles roles that make the user an administrator; null or empty to check none
	 */
	AuthenticationResult authenticateUser(String username, String password, String[] adminRoles);

	/**
	 * The outcome of a check: success, else the message why not; and whether the user holds one
	 * of the administrator roles.
	 */
	class AuthenticationResult {
		/**
		 * All three fields start false or null, so a result that nobody filled in reads as a
		 * failure with no message.
		 */
		private boolean success;
		private boolean inAdminRole;
		private String errorMessage;

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public boolean isInAdminRole() {
			return inAdminRole;
		}

		public void setInAdminRole(boolean inAdminRole) {
			this.inAdminRole = inAdminRole;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
}
