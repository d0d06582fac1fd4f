/*
 * SOAP web service exposing sample operations: a product version lookup, fixed or echoed test
 * data, arithmetic, deliberate exceptions, and ticket-based login. getLoginTicket authenticates a
 * login and password and issues a ticket ID. Later calls send the login and that ticket as the
 * message's username and password, and requireTicketedUser checks them before getSuperSecretValue
 * answers. Engine access goes through the servlet request taken from the injected
 * WebServiceContext, so those methods only work within a servlet-backed request.
 */
package com.welvitro.ccollab.service.impl;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;

import java.util.HashMap;
import java.util.HashSet;

import javax.annotation.Resource;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;

/**
 * A superfluous web service.
 */
@WebService
public class HelloWorld {
	
	/**
	 * Injected by the web service runtime; requireTicketedUser and getRequest read the current
	 * message context through it.
	 */
	@Resource
	WebServiceContext ctx;

	public String getProductVersion() {
		return Product.current.getProductVersion();
	}
	
	/**
	 * Returns the same fixed placeholder values on every call, whoever the caller is.
	 */
	public UserInfo whoAmI() {
		UserInfo ui = new UserInfo();
		ui.setEmail("user@example.com");
		ui.setName("User Name");
		ui.setLogin("userLogin");
		return ui;
	}
	
	/**
	 * True only when name, email and login are all non-empty; a null userInfo raises a
	 * NullPointerException.
	 */
	public boolean validUser(@WebParam(name="userInfo") UserInfo userInfo) {
		if (StringUtils.isNotEmpty(userInfo.getName())
				&& StringUtils.isNotEmpty(userInfo.getEmail())
				&& StringUtils.isNotEmpty(userInfo.getLogin())) return true;
		else return false;		
	}
	
	public static class UserInfo {
		private String email, name, login;

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLogin() {
			return login;
		}

		public void setLogin(String login) {
			this.login = login;
		}
	}
	
	private User requireTicketedUser() {
		// The ticket ID travels in the password slot, so a caller passes the login and the ticket
		// from getLoginTicket as username and password.
		String userLogin = (String)ctx.getMessageContext().get("javax.xml.ws.security.auth.username");
		String ticketID = (String)ctx.getMessageContext().get("javax.xml.ws.security.auth.password");
		Engine engine = getEngine();
		AuthTicketManager atm = new AuthTicketManager(engine);
		if (!atm.ticketIsValid(userLogin, ticketID)) {
			throw new RuntimeException("Your ticket is invalid.");
		} else {
			User user = engine.userByLogin(userLogin);
			if (user == null) {
				throw new RuntimeException("Could not find user " + userLogin);
			} else {
				return user;
			}
		}
		
	}
	
	private Engine getEngine() {
		return CollabReusable.getEngine(getRequest());
	}

	private HttpServletRequest getRequest() {
		return (HttpServletRequest) ctx.getMessageContext().get("javax.xml.ws.servlet.request");
	}

	/**
	 * Returns an empty string instead of throwing when authentication fails, so callers must test
	 * for it.
	 */
	public String getLoginTicket(@WebParam(name="login") String login, @WebParam(name="password") String password) {
		String error = UserAuthenticators.getUserAuthenticator().authenticateUser(login, password);
		if (error != null) {
			return "";
		} else {
			AuthTicketManager atm = new AuthTicketManager(getEngine());
			LoginTicket ticket = atm.issueTicketWithDefaultTtl(login);
			return ticket.getUid();
		}
	}

	public boolean checkLoginTicket() {
		// Any failure, whether an invalid ticket, an unknown user or a missing context, is
		// reported as false.
		try {
			requireTicketedUser();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * b is unboxed, so a null b raises a NullPointerException; the sum wraps on int overflow.
	 */
	public int add(@WebParam(name="a")int a, @WebParam(name="b") Integer b) {
		 return a + b;
	}
	
	public void undeclaredException() {
		throw new RuntimeException("CXF will send this message in the fault.");
	}
	
	public void declaredException() throws RuntimeException {
		throw new RuntimeException("CXF will convert RuntimeExceptions to soap faults.");
	}
	
	public void customUndeclaredException() {
		throw new HelloWorldRuntimeException("Undeclared exceptions also become simple SOAP faults.");
	}
	
	public void customDeclaredException() throws HelloWorldRuntimeException {
		throw new HelloWorldRuntimeException("What happens here?");
	}

    @Deprecated
    public HashMap<String, String> testHashMap() {
        HashMap<String, String> map = new HashMap<String, String>(3);
        map.put("one", "1");
        map.put("two", "2");
        map.put("three", "3");
        return map;
    }

    public HashSet<String> testHashSet() {
        HashSet<String> set = new HashSet<String>(3);
        set.add("Thing1");
        set.add("Thing2");
        set.add("Thing3");
        return set;
    }

    /**
     * Returns the argument itself.
     */
    public HashSet<String> testHashSetArg(HashSet<String> values) {
        return values;
    }

    public String getSuperSecretValue() {
        User user = requireTicketedUser();
        return "Shhhh.  Be vewwy vewwy quiet.  I'm hunting " + user.getDisplayName();
    }
}
