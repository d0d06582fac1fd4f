/*
 * Names one icon for each way a file can stand in the review materials, plain or changed.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

/**
 * The icons that mark a file in the lists of review materials by how it changed.
 */
public enum ImageSprite
{
	FILE,
	FILE_ADDED,
	FILE_DELETED,
	FILE_REVERTED,
	FILE_INCLUDED,
	FILE_EXCLUDED
}
