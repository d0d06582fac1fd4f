/*
 * Places a box on a page by position and size, with a pin number; IDocumentPageDiff both takes and
 * returns these boxes.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.io.Serializable;

/**
 * A box on a page of a document.
 */
public interface IPagedCoordinateBox extends Serializable
{
	int getPage();

	int getX();

	int getY();

	int getWidth();

	int getHeight();

	int getPinNumber();
}
