package com.welvitro.ccollab.datamodel.client;

/**
 * Where the content of a file version came from, when the server has to treat it specially.
 */
public enum FileSource
{
	/** Checked in to the version control system. */
	CHECKEDIN,
	/** Uploaded from the files of a local checkout. */
	LOCAL,
	/** Nothing special is known. */
	UNKNOWN,
	/** Printed to the review from an application. */
	PRINTED,
	/** Exported from a block diagram model. */
	SIMULINK
}
