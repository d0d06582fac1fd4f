/*
 * Offers the review access restriction column as a drop-down filter whose choices come from the
 * ReviewAccess enum; the superclass is given the column once and asks getDropDownItems for the
 * list when it needs the choices.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for the review access restriction
 */

public class DbFilterRestrictAccess extends AbstractDbFilterChoices {
	public DbFilterRestrictAccess() {
		super(ReviewDbColumnSingletons.REVIEW_RESTRICT_ACCESS);
	}

	@Override
	public String getToken() {
		return "reviewIsPrivateFilter";
	}

	@Override
	protected List<? extends AbstractDbFilterChoices.AbstractFilterChoice> getDropDownItems(Engine engine) {
		// Builds one constant choice per enum value, in declaration order, with the display name
		// as label; the stored value is the one-character access code turned into a one-length
		// string, which is what the column is compared against.
		List<AbstractDbFilterChoices.AbstractFilterChoice> items = new ArrayList<AbstractFilterChoice>(ReviewAccess.values().length);
		for (ReviewAccess reviewAccess : ReviewAccess.values()) {
			String name = reviewAccess.getDisplayName();
			String value = Character.toString(reviewAccess.getCode());
			ConstantStringFilterChoice item = new ConstantStringFilterChoice(ReviewDbColumnSingletons.REVIEW_RESTRICT_ACCESS, 
					name,
					value);
			items.add(item);
		}
		return items;
	}
}
