/*
 * Lets the XML-RPC server accept a request only when AuthTicketFilter's RequestAuthenticator
 * reports a logged-in user; no credentials are checked in this class.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.AuthTicketFilter;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;

public class CollaboratorAuthenticationHandler implements AbstractReflectiveHandlerMapping.AuthenticationHandler
{
  public boolean isAuthorized(XmlRpcRequest request) throws XmlRpcException
  {
    // Relies on the authentication already done by the servlet filter
    return AuthTicketFilter.RequestAuthenticator.isLoggedIn();
  }
}
