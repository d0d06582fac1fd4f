/*
 * Signals a rejected legacy call; OldClientLogger recognises its type and skips logging it.
 */
package com.welvitro.ccollab.rpc;

import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

class OldClientException extends XmlRpcNoSuchHandlerException {
	private static final long serialVersionUID = 1L;

	public OldClientException(String pMessage) {
		super(pMessage);
	}
}
