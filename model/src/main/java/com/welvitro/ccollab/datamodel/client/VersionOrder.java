package com.welvitro.ccollab.datamodel.client;

/**
 * The order in which a user wants the files of a review listed.
 */
public enum VersionOrder
{
	/** By path. */
	ALPHABETICAL,
	/** In the order they were uploaded. */
	UPLOAD
}
