/*
 * Maps a point or pin on one page to its text box, then finds the matching box in the other
 * version; each lookup answers null when nothing fits.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * How the boxes of text on a page of one version of a document match those of the other version.
 */
public interface IDocumentPageDiff extends Serializable
{
	int getPage();

	/** The box that holds the point (or, for a pin, the pin), or null. */
	IPagedCoordinateBox boxForCoordinate(int x, int y, int pinNumber);

	/** The box on the other side that matches the given one, or null. */
	IPagedCoordinateBox getOtherSideBox(IPagedCoordinateBox box);
}
