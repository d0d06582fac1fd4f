/*
 * A stateless static check of a phase against a field's set of mandatory phases; no instances are
 * ever made.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import java.util.Set;

import com.welvitro.ccollab.datamodel.client.Phase;

/**
 * Rules about the phases in which custom fields must be filled in.
 */
public final class PhaseHelper
{
	private PhaseHelper()
	{
	}

	/**
	 * Whether a field with the given mandatory phases must have a value in the phase. A field
	 * without mandatory phases (null) is never mandatory.
	 */
	public static boolean isPhaseMandatory(Phase phase, Set<Phase> mandatoryPhases)
	{
		// A null set and an empty set both give false; otherwise the result is plain membership of
		// the phase in the set.
		return mandatoryPhases != null && mandatoryPhases.contains(phase);
	}
}
