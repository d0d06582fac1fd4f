/*
 * Holds a review's materials as a map from integer id to DMScmMaterials, stored and returned as
 * the very same map; it has no merge and no listeners.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The materials of a review: those from each version control system, by the id of the system's
 * materials.
 */
public class DMReviewMaterials implements Serializable
{
	private static final long serialVersionUID = 1L;

	private HashMap<Integer, DMScmMaterials> materials;

	/** For GWT-RPC. */
	protected DMReviewMaterials()
	{
	}

	public DMReviewMaterials(HashMap<Integer, DMScmMaterials> materials)
	{
		this.materials = materials;
	}

	public HashMap<Integer, DMScmMaterials> getMaterials()
	{
		return materials;
	}
}
