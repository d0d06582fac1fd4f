/*
 * Builds the service API's location object from a review id, an optional version id and a client
 * locator. It picks the location subclass by the locator's type and copies that locator's fields
 * across. The class is a stateless static helper.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.LocatorType;
import com.welvitro.ccollab.service.api.v7001.data.CellLocation;
import com.welvitro.ccollab.service.api.v7001.data.CoordLocation;
import com.welvitro.ccollab.service.api.v7001.data.LabelLocation;
import com.welvitro.ccollab.service.api.v7001.data.LineLocation;
import com.welvitro.ccollab.service.api.v7001.data.Location;
import com.welvitro.ccollab.service.api.v7001.data.OverallLocation;
import com.welvitro.ccollab.service.api.v7001.data.ReviewLocation;

/**
 * Turns a client locator into the location that the service API takes.
 */
public final class LocationConverter
{
	/**
	 * The constructor is private, so the class is used only through its static method.
	 */
	private LocationConverter()
	{
	}

	/**
	 * The location of the locator in the given version of the review. Without a version the
	 * location is the review as a whole; an overall (or null) locator stands for the version as a
	 * whole.
	 */
	public static Location convert(Integer reviewId, Integer versionId, ILocator locator)
	{
		// Without a version the locator is ignored entirely: convert(5, null, anyLocator) yields a
		// review location for review 5 and nothing else.
		if (versionId == null)
		{
			ReviewLocation location = new ReviewLocation();
			location.setReviewID(reviewId);
			return location;
		}
		OverallLocation location;
		// A null locator counts as overall. Each case casts the locator to the class that matches
		// its reported type, so a locator whose type and class disagree throws ClassCastException.
		switch (locator == null ? LocatorType.OVERALL : locator.getType())
		{
		case LINE:
			LineLocation line = new LineLocation();
			line.setLineNumber(((LineLocator) locator).getLineNumber());
			location = line;
			break;
		case COORDINATE:
			CoordinateLocator point = (CoordinateLocator) locator;
			CoordLocation coord = new CoordLocation();
			coord.setPage(point.getPage());
			coord.setX(point.getX());
			coord.setY(point.getY());
			location = coord;
			break;
		case CELL:
			CellLocator cellLocator = (CellLocator) locator;
			CellLocation cell = new CellLocation();
			cell.setSheet(cellLocator.getSheet());
			cell.setRow(cellLocator.getRow());
			cell.setColumn(cellLocator.getColumn());
			location = cell;
			break;
		case LABEL:
			LabelLocation label = new LabelLocation();
			label.setLabel(((LabelLocator) locator).getLabel());
			location = label;
			break;
		// Overall and every other type land here: convert(5, 9, null) yields an overall location
		// with review 5 and version 9.
		default:
			location = new OverallLocation();
		}
		// Every branch of the switch produces a subclass of OverallLocation, so the review and
		// version ids are set once here for all of them.
		location.setReviewID(reviewId);
		location.setVersionID(versionId);
		return location;
	}
}
