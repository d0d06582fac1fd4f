/*
 * Offers a drop-down filter on the review phase column. On each call getDropDownItems builds one
 * OnePhaseFilterChoice for every Phase value. It then adds two combined choices: "inreview" for
 * inspection or rework, and "inprogress" for planning, annotating, inspection or rework. Each
 * choice writes its own equality tests against REVIEW_PHASE, and the combined choices join several
 * tests with OR.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.dynreport.impl.review.ReviewDbColumnSingletons;
import com.welvitro.database.IDatabaseDialect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.WordUtils;

/**
 * This is a filter for the phase of the review
 */
public class DbFilterPhase extends AbstractDbFilterChoices
{
	public DbFilterPhase()
	{
		super( ReviewDbColumnSingletons.REVIEW_PHASE);
	}

	@Override
	protected List<? extends AbstractFilterChoice> getDropDownItems( final Engine engine )
	{
		// Sized for every phase plus the two combined choices added after the loop.
		ArrayList<AbstractFilterChoice> result = new ArrayList<AbstractFilterChoice>( Phase.values().length + 2);
		for( Phase phase : Phase.values())
			result.add( new OnePhaseFilterChoice( phase, engine));
		result.add( new AbstractFilterChoice()
		{
			@Override
			public String getDisplayName()
			{
				// Built from the system's plural defects label, capitalized, so a customized label
				// appears in the choice name.
				return "In Review (Inspection or Fix " + WordUtils.capitalize( engine.getSystemGlobals().getDefectsLabelPlural()) + ')';
			}

			@Override
			public String getValue()
			{
				// A word rather than a number, so it cannot clash with the single-phase values,
				// which are numeric phase codes as text.
				return "inreview";
			}

			@Override
			public String getSql( IDatabaseDialect dialect, Engine engine )
			{
				final String inInspection = ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" +
				                            dialect.getIntegerConstant( Phase.INSPECTING.getDbCode());
				final String inFixDefects = ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" +
				                            dialect.getIntegerConstant( Phase.REWORK.getDbCode());
				return inInspection + " OR " + inFixDefects;
			}
		});
		result.add( new AbstractFilterChoice()
		{
			@Override
			public String getDisplayName()
			{
				return "In Progress (in Review, Planning or Annotating)";
			}

			@Override
			public String getValue()
			{
				return "inprogress";
			}

			@Override
			public String getSql( IDatabaseDialect dialect, Engine engine )
			{
				// Repeats the two "inreview" tests and adds planning and annotating, so any review
				// matched by "inreview" is also matched here.
				final String inPlanning = ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" +
				                          dialect.getIntegerConstant( Phase.PLANNING.getDbCode());
				final String inAnnotating = ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" +
				                            dialect.getIntegerConstant( Phase.ANNOTATING.getDbCode());
				final String inInspection = ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" +
				                            dialect.getIntegerConstant( Phase.INSPECTING.getDbCode());
				final String inFixDefects = ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" +
				                            dialect.getIntegerConstant( Phase.REWORK.getDbCode());
				return inPlanning + " OR " + inAnnotating + " OR " + inInspection + " OR " + inFixDefects;
			}
		});

		return result;
	}

	/**
	 * Captures the phase's custom display name and database code when constructed; because choices
	 * are rebuilt on each getDropDownItems call, renamed phases show up the next time the list is
	 * built.
	 */
	private static final class OnePhaseFilterChoice extends AbstractFilterChoice
	{
		private final String phaseName;
		private final int phaseId;

		public OnePhaseFilterChoice( final Phase phase, final Engine engine )
		{
			phaseName = DataModelUtils.getCustomName( phase, engine);
			phaseId = phase.getDbCode();
		}

		@Override
		public String getDisplayName()
		{
			return phaseName;
		}

		@Override
		public String getValue()
		{
			// The value is the phase's database code as text; for example, a code of 2 gives "2".
			return String.valueOf( phaseId);
		}

		@Override
		public String getSql( final IDatabaseDialect dialect, Engine engine )
		{
			return ReviewDbColumnSingletons.REVIEW_PHASE.getFieldSql( dialect) + "=" + dialect.getIntegerConstant( phaseId);
		}
	}
}
