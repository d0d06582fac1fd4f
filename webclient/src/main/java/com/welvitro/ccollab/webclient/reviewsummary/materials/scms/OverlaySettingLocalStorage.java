/*
 * Keeps the overlay choice for each SCM in local settings, as one string per review id. The string
 * runs "scmId:true;" or "scmId:false;" pairs together, where true maps to CONSOLIDATE_ALL and
 * false to CONSOLIDATE_NONE through ScmPresenter's converters. Each static entry point builds a
 * short-lived instance for one review. getSavedSettings parses the whole string into a map,
 * getSavedValue searches the string for one id, and saveSetting reads, changes and rewrites the
 * whole string.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials.scms;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.webclient.common.settings.ILocalSettings;
import com.welvitro.ccollab.webclient.common.settings.LocalSettingsFactory;

import java.util.HashMap;
import java.util.Map;

public class OverlaySettingLocalStorage
{
	private static final ILocalSettings LOCAL_SETTINGS =
		LocalSettingsFactory.INSTANCE.getLocalSettings(OverlaySettingLocalStorage.class);
	private String reviewId;
	Map<String, ScmConsolidationMethod> savedSettings; // maps SCM id to consolidation method

	private OverlaySettingLocalStorage(int reviewId)
	{
		this.reviewId = String.valueOf(reviewId);
	}

	private void saveSetting(String scmId, boolean value)
	{
		// Reloads before writing so that entries stored since the last read are kept, because save
		// replaces the whole string.
		load();
		savedSettings.put(scmId, ScmPresenter.toScmConsolidationMethod(value));
		save();
	}

	private void load()
	{
		final String mapString = LOCAL_SETTINGS.load(reviewId);
		// With no stored string the map is empty rather than null, so callers can always read from
		// it.
		if (mapString != null)
		{
			final Map<String, ScmConsolidationMethod> m = new HashMap<String, ScmConsolidationMethod>();
			for (String kv : mapString.split(";"))
			{
				// Example: "12:true;13:false;" splits into "12:true" and "13:false", mapping 12 to
				// CONSOLIDATE_ALL and 13 to CONSOLIDATE_NONE.
				final String[] entry = kv.split(":");
				final Boolean v = Boolean.valueOf(entry[1]);
				if (v != null)
				{
					m.put(entry[0], ScmPresenter.toScmConsolidationMethod(v));
				}
			}
			savedSettings = m;
		}
		else
		{
			savedSettings = new HashMap<String, ScmConsolidationMethod>();
		}
	}

	private ScmConsolidationMethod lookup(String scmId)
	{
		final String mapString = LOCAL_SETTINGS.load(reviewId);
		if (mapString != null)
		{
			// Reads the stored string afresh instead of savedSettings, which lookup never fills.
			// Example: "12:(true|false);" run on "12:true;" gives group 1 "true".
			final MatchResult m = RegExp.compile(scmId + ":(true|false);").exec(mapString);
			if (m != null)
			{
				return ScmPresenter.toScmConsolidationMethod(Boolean.valueOf(m.getGroup(1)));
			}
		}
		// Null when the review has nothing stored or the id isn't found, which leaves the default
		// to the caller.
		return null;
	}

	private void save()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ScmConsolidationMethod> entry : savedSettings.entrySet())
		{
			// Entries come out in HashMap order, so the pair order in the string can change
			// between saves; load doesn't depend on it.
			sb.append(entry.getKey()).append(":").append(ScmPresenter.toOverlay(entry.getValue())).append(";");
		}
		LOCAL_SETTINGS.save(reviewId, sb.toString());
	}

	public static Map<String, ScmConsolidationMethod> getSavedSettings(int reviewId)
	{
		// Each call builds a new instance and reloads, so the returned map reflects the stored
		// string at the time of the call.
		OverlaySettingLocalStorage o = new OverlaySettingLocalStorage(reviewId);
		o.load();
		return o.savedSettings;
	}

	public static ScmConsolidationMethod getSavedValue(int reviewId, String scmId)
	{
		return new OverlaySettingLocalStorage(reviewId).lookup(scmId);
	}

	public static void saveSetting(int reviewId, String scmId, boolean value)
	{
		new OverlaySettingLocalStorage(reviewId).saveSetting(scmId, value);
	}
}
