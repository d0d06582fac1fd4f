/*
 * Wraps a java.util.logging record with an integer marker, so that client and server log lines can
 * be merged into one sequence by call.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.debug;

import java.io.Serializable;
import java.util.logging.LogRecord;

/**
 * A log record with the alignment marker of the call during which it was written, so that the
 * records of the client and the server can be put in one order.
 */
public class AlignedLogRecord implements Serializable
{
	private static final long serialVersionUID = 1L;

	private LogRecord record;
	private int alignmentMarker;

	/** For GWT-RPC. */
	protected AlignedLogRecord()
	{
	}

	public AlignedLogRecord(LogRecord record, int alignmentMarker)
	{
		this.record = record;
		this.alignmentMarker = alignmentMarker;
	}

	public LogRecord getRecord()
	{
		return record;
	}

	/**
	 * The field is a primitive int, so this autoboxes and never returns null.
	 */
	public Integer getAlignmentMarker()
	{
		return alignmentMarker;
	}
}
