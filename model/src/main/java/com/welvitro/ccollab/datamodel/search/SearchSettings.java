/*
 * Carries the full-text search settings and tracks edits to them. Each setting has an original
 * twin: setters change only the current value, resetChangedFlags copies current into original, and
 * the isChanged methods compare the pairs. isChanged covers every setting. The two narrower checks
 * split the index settings into a synchronization group and an optimization group, and
 * useOracleText belongs to neither. A fresh instance has all values null or false on both sides,
 * so it counts as unchanged until a setter gives a different value.
 */
package com.welvitro.ccollab.datamodel.search;

import java.io.Serializable;

/**
 * The settings of the database's full-text search: whether it is used, and how its indexes are
 * synchronized and optimized. A copy remembers the values it was made from (or those at the last
 * {@link #resetChangedFlags()}), so it can tell which settings were changed since.
 */
public class SearchSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked only by isChanged, so switching it alone leaves isCtxIndicesSettingsChanged false.
	 */
	private boolean useOracleText;
	private CtxIndexSyncType ctxIndexSyncType;
	private CtxIndexSyncInterval ctxIndexSyncInterval;
	/**
	 * Compared through same, so equal texts held in different String objects count as unchanged.
	 */
	private String ctxIndexSyncIntervalCustomValue;
	/**
	 * Belongs to the synchronization group together with the type, interval and custom value.
	 */
	private boolean shouldSynchronizeCtxIndices;
	/**
	 * Belongs to the optimization group together with the mode and the maximum time.
	 */
	private boolean shouldOptimizeCtxIndices;
	private CtxIndexOptimizeMode ctxIndexOptimizeMode;
	private CtxIndexOptimizeMaxTime ctxIndexOptimizeMaxTime;

	/** The values when the changed flags were last reset. */
	private boolean originalUseOracleText;
	private CtxIndexSyncType originalCtxIndexSyncType;
	private CtxIndexSyncInterval originalCtxIndexSyncInterval;
	private String originalCtxIndexSyncIntervalCustomValue;
	private boolean originalShouldSynchronizeCtxIndices;
	private boolean originalShouldOptimizeCtxIndices;
	private CtxIndexOptimizeMode originalCtxIndexOptimizeMode;
	private CtxIndexOptimizeMaxTime originalCtxIndexOptimizeMaxTime;

	/** Settings with nothing set, for GWT-RPC and for the server to fill in. */
	public SearchSettings()
	{
	}

	/** A copy with the same values and the same original values. */
	public SearchSettings(SearchSettings other)
	{
		// Copying the originals too keeps the change state: if other has useOracleText true with
		// original false, the copy's isChanged is true as well. Every field is a primitive, an
		// enum constant or a String, so later setters on either object never affect the other.
		this.useOracleText = other.useOracleText;
		this.originalUseOracleText = other.originalUseOracleText;
		this.ctxIndexSyncType = other.ctxIndexSyncType;
		this.originalCtxIndexSyncType = other.originalCtxIndexSyncType;
		this.ctxIndexSyncInterval = other.ctxIndexSyncInterval;
		this.originalCtxIndexSyncInterval = other.originalCtxIndexSyncInterval;
		this.ctxIndexSyncIntervalCustomValue = other.ctxIndexSyncIntervalCustomValue;
		this.originalCtxIndexSyncIntervalCustomValue = other.originalCtxIndexSyncIntervalCustomValue;
		this.shouldSynchronizeCtxIndices = other.shouldSynchronizeCtxIndices;
		this.originalShouldSynchronizeCtxIndices = other.originalShouldSynchronizeCtxIndices;
		this.shouldOptimizeCtxIndices = other.shouldOptimizeCtxIndices;
		this.originalShouldOptimizeCtxIndices = other.originalShouldOptimizeCtxIndices;
		this.ctxIndexOptimizeMode = other.ctxIndexOptimizeMode;
		this.originalCtxIndexOptimizeMode = other.originalCtxIndexOptimizeMode;
		this.ctxIndexOptimizeMaxTime = other.ctxIndexOptimizeMaxTime;
		this.originalCtxIndexOptimizeMaxTime = other.originalCtxIndexOptimizeMaxTime;
	}

	/** Makes the current values the original ones, so that nothing counts as changed. */
	public void resetChangedFlags()
	{
		// Afterwards every check returns false until a setter gives a different value. Setting a
		// value back to its original also makes it unchanged again, since only values are
		// compared, not setter calls.
		originalUseOracleText = useOracleText;
		originalCtxIndexSyncType = ctxIndexSyncType;
		originalCtxIndexSyncInterval = ctxIndexSyncInterval;
		originalCtxIndexSyncIntervalCustomValue = ctxIndexSyncIntervalCustomValue;
		originalShouldSynchronizeCtxIndices = shouldSynchronizeCtxIndices;
		originalShouldOptimizeCtxIndices = shouldOptimizeCtxIndices;
		originalCtxIndexOptimizeMode = ctxIndexOptimizeMode;
		originalCtxIndexOptimizeMaxTime = ctxIndexOptimizeMaxTime;
	}

	public boolean useOracleText()
	{
		return useOracleText;
	}

	public void setUseOracleText(boolean useOracleText)
	{
		this.useOracleText = useOracleText;
	}

	public CtxIndexSyncType getCtxIndexSyncType()
	{
		return ctxIndexSyncType;
	}

	public void setCtxIndexSyncType(CtxIndexSyncType ctxIndexSyncType)
	{
		this.ctxIndexSyncType = ctxIndexSyncType;
	}

	public CtxIndexSyncInterval getCtxIndexSyncInterval()
	{
		return ctxIndexSyncInterval;
	}

	public void setCtxIndexSyncInterval(CtxIndexSyncInterval ctxIndexSyncInterval)
	{
		this.ctxIndexSyncInterval = ctxIndexSyncInterval;
	}

	public String getCtxIndexSyncIntervalCustomValue()
	{
		return ctxIndexSyncIntervalCustomValue;
	}

	public void setCtxIndexSyncIntervalCustomValue(String ctxIndexSyncIntervalCustomValue)
	{
		this.ctxIndexSyncIntervalCustomValue = ctxIndexSyncIntervalCustomValue;
	}

	public boolean shouldSynchronizeCtxIndices()
	{
		return shouldSynchronizeCtxIndices;
	}

	public void setShouldSynchronizeCtxIndices(boolean shouldSynchronizeCtxIndices)
	{
		this.shouldSynchronizeCtxIndices = shouldSynchronizeCtxIndices;
	}

	public boolean shouldOptimizeCtxIndices()
	{
		return shouldOptimizeCtxIndices;
	}

	public void setShouldOptimizeCtxIndices(boolean shouldOptimizeCtxIndices)
	{
		this.shouldOptimizeCtxIndices = shouldOptimizeCtxIndices;
	}

	public CtxIndexOptimizeMode getCtxIndexOptimizeMode()
	{
		return ctxIndexOptimizeMode;
	}

	public void setCtxIndexOptimizeMode(CtxIndexOptimizeMode ctxIndexOptimizeMode)
	{
		this.ctxIndexOptimizeMode = ctxIndexOptimizeMode;
	}

	public CtxIndexOptimizeMaxTime getCtxIndexOptimizeMaxTime()
	{
		return ctxIndexOptimizeMaxTime;
	}

	public void setCtxIndexOptimizeMaxTime(CtxIndexOptimizeMaxTime ctxIndexOptimizeMaxTime)
	{
		this.ctxIndexOptimizeMaxTime = ctxIndexOptimizeMaxTime;
	}

	/** True when any setting differs from its original value. */
	public boolean isChanged()
	{
		// Booleans are compared with != and objects through same, so two nulls match. For example,
		// after a reset with DAILY, setting WEEKLY makes this true, and setting DAILY again makes
		// it false.
		return useOracleText != originalUseOracleText
				|| !same(ctxIndexSyncType, originalCtxIndexSyncType)
				|| !same(ctxIndexSyncInterval, originalCtxIndexSyncInterval)
				|| !same(ctxIndexSyncIntervalCustomValue, originalCtxIndexSyncIntervalCustomValue)
				|| shouldSynchronizeCtxIndices != originalShouldSynchronizeCtxIndices
				|| shouldOptimizeCtxIndices != originalShouldOptimizeCtxIndices
				|| !same(ctxIndexOptimizeMode, originalCtxIndexOptimizeMode)
				|| !same(ctxIndexOptimizeMaxTime, originalCtxIndexOptimizeMaxTime);
	}

	/** True when a synchronization or optimization setting of the indexes changed. */
	public boolean isCtxIndicesSettingsChanged()
	{
		// Both groups together are exactly isChanged minus useOracleText.
		return isCtxIndicesSynchronizeSettingsChanged() || isCtxIndicesOptimizeSettingsChanged();
	}

	/** True when a synchronization setting of the indexes changed. */
	public boolean isCtxIndicesSynchronizeSettingsChanged()
	{
		// A change to the custom value counts even when the interval is not CUSTOM, since nothing
		// here looks at which interval is chosen.
		return !same(ctxIndexSyncType, originalCtxIndexSyncType)
				|| !same(ctxIndexSyncInterval, originalCtxIndexSyncInterval)
				|| !same(ctxIndexSyncIntervalCustomValue, originalCtxIndexSyncIntervalCustomValue)
				|| shouldSynchronizeCtxIndices != originalShouldSynchronizeCtxIndices;
	}

	/** True when an optimization setting of the indexes changed. */
	public boolean isCtxIndicesOptimizeSettingsChanged()
	{
		// Ignores useOracleText and every synchronization setting.
		return shouldOptimizeCtxIndices != originalShouldOptimizeCtxIndices
				|| !same(ctxIndexOptimizeMode, originalCtxIndexOptimizeMode)
				|| !same(ctxIndexOptimizeMaxTime, originalCtxIndexOptimizeMaxTime);
	}

	private static boolean same(Object a, Object b)
	{
		// A null a matches only a null b; otherwise a's equals decides, which for enum constants
		// is identity.
		return a == null ? b == null : a.equals(b);
	}
}
