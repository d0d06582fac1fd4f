/*
 * Decorates a previous error logger, forwarding each log call except those whose throwable is an
 * OldClientException.
 */
package com.welvitro.ccollab.rpc;

import org.apache.xmlrpc.server.XmlRpcErrorLogger;

class OldClientLogger extends XmlRpcErrorLogger {

	private XmlRpcErrorLogger wrappedLogger;
	
	public OldClientLogger(XmlRpcErrorLogger oldLogger) {
		wrappedLogger = oldLogger;
	}

	@Override
	public void log(String message, Throwable throwable) {
		// A null throwable fails instanceof and is therefore forwarded.
		if (!(throwable instanceof OldClientException)) {
			wrappedLogger.log(message, throwable);
		}
	}
}
