/*
 * Holds one process-wide UserAuthenticator, built by reflection when the class loads from a class
 * name in a system property, defaulting to TomcatUserAuthenticator. initializeAuthenticator stores
 * the ServletContext and passes it to the current instance. setAuthenticatorClass swaps in a new
 * instance and gives it the stored context, so the final instance gets the context in either call
 * order. The fields are volatile so other threads see replacements.
 */
package com.welvitro.ccollab.auth;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UserAuthenticators {
	private static final Log LOG = LogFactory.getLog(UserAuthenticators.class);

	private static final String DEFAULT_USER_AUTHENTICATOR_CLASS="com.welvitro.ccollab.auth.TomcatUserAuthenticator";
	private static volatile ServletContext context;
	private static volatile UserAuthenticator authenticator;
	

	static {
		context = null;
		// A missing or unsuitable class makes static initialization fail, so the class can't be
		// used at all.
		authenticator = generateDefaultAuthenticator();
	}
	
	public static void initializeAuthenticator(ServletContext ctx) {
		context = ctx;

		authenticator.setContext(context);
	}

	public static UserAuthenticator getUserAuthenticator() {
		return authenticator;
	}
	
	/**
	 * The assignment happens only after instantiation succeeds, so on failure the previous
	 * authenticator stays. The context passed on may still be null if initializeAuthenticator has
	 * not run.
	 */
	public static void setAuthenticatorClass(String className) throws IllegalArgumentException {
		try {
			authenticator = instantiateAuthenticator(className);
			authenticator.setContext(context);
		} catch (ClassNotFoundException cnfe) {
			throw new IllegalArgumentException("Class " + className + " was not found.");
		} catch (IllegalAccessException iae) {
			throw new IllegalArgumentException("Class " + className + " could not be instantiated: " + iae.getMessage());
		} catch (InstantiationException ie) {
			throw new IllegalArgumentException("Class " + className + " could not be instantiated: " + ie.getMessage());
		}
	}

	private static UserAuthenticator generateDefaultAuthenticator() throws IllegalArgumentException {
		String type = System.getProperty("smartbear.userauth.class", DEFAULT_USER_AUTHENTICATOR_CLASS);
		LOG.info("Using authenticator type: " + type);
		
		try {
			return instantiateAuthenticator(type);
		} catch (ClassNotFoundException cnfe) {
			throw new IllegalArgumentException("Class " + type + " was not found.");
		} catch (IllegalAccessException iae) {
			throw new IllegalArgumentException("Class " + type + " could not be instantiated: " + iae.getMessage());
		} catch (InstantiationException ie) {
			throw new IllegalArgumentException("Class " + type + " could not be instantiated: " + ie.getMessage());
		} 
	}
	
	@SuppressWarnings("unchecked")
	private static UserAuthenticator instantiateAuthenticator(String type) throws IllegalArgumentException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		LOG.info("Instantiating authenticator: " + type);
		
		// The class must have an accessible no-argument constructor; it is fully constructed
		// before the interface check can reject it.
		Class c = Class.forName(type);
		Object o = c.newInstance();
		
		if (o instanceof UserAuthenticator) {
			return (UserAuthenticator)o;
		}
		
		throw new IllegalArgumentException("Class " + type + " does not implement UserAuthenticator interface.");
	}

	/**
	 * Only static members are meant to be used, so no instances are created.
	 */
	private UserAuthenticators() {
	}
}
