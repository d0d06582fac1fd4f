/*
 * Only two formats, so any code that switches on this enum must handle both.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * How the server returns the image of a file version: as the file's bytes, or as their Base64
 * text for a data URL.
 */
public enum ImageReturnType
{
	BINARY,
	BASE64
}
