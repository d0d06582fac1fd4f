package com.welvitro.ccollab.rpc;

/**
 * The server side of the web client's GWT-RPC service {@code IUnversionedClientApi}.
 */
public class RpcGwtServlet extends RpcGwtServletPending
{
	// Session, first run, dashboard (issue 20)

	// Review summary, participants, checklists, remote systems, materials (issue 21)

	// Review file, diffs, conversations (issue 22)

	// Administration (issue 20)
}
