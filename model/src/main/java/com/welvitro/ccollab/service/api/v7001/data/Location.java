/*
 * Root of the location beans; it holds no data, and only its subclasses can be instantiated.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

/**
 * Where in a review something (a comment, a defect) goes, as the service API names it. The subclasses name the kinds of places.
 */
public abstract class Location implements Serializable
{
	private static final long serialVersionUID = 1L;
}
