/*
 * Enumerates the review phases in lifecycle order, each with a stored numeric code and a display
 * name. Behaviour that differs by phase goes through the nested visitor, and boolean helpers group
 * the phases into pre-inspection, terminal and failed sets. getCustomName lets the rework phase
 * carry the installation's word for defects.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The phases of a review. Each has a number, which the database stores.
 */
public enum Phase
{
	/**
	 * Each constant overrides accept, so a new phase needs a new visitor method, and every
	 * existing visitor then fails to compile until it handles the phase.
	 */
	PLANNING(1, "Planning")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitPlanning();
		}
	},
	/** The author annotates the files before the review. */
	ANNOTATING(2, "Annotating")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitAnnotating();
		}
	},
	INSPECTING(3, "Inspection")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitInspecting();
		}
	},
	/** The author fixes the defects found. */
	REWORK(4, "Rework")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitRework();
		}
	},
	COMPLETED(5, "Completed")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitCompleted();
		}
	},
	REJECTED(6, "Rejected")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitRejected();
		}
	},
	CANCELLED(7, "Cancelled")
	{
		@Override
		public <R> R accept(IPhaseVisitor<R> visitor)
		{
			return visitor.visitCancelled();
		}
	};

	/**
	 * Does something different for each phase.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IPhaseVisitor<R>
	{
		R visitPlanning();

		R visitAnnotating();

		R visitInspecting();

		R visitRework();

		R visitCompleted();

		R visitRejected();

		R visitCancelled();
	}

	/**
	 * Stored codes run from 1 to 7 in declaration order, but lookup goes through fromDbCode rather
	 * than the ordinal, so the stored number does not depend on the constant's position.
	 */
	private final int dbCode;
	/**
	 * Separate from Enum.name(): INSPECTING.name() gives "INSPECTING", while getName() gives this
	 * field, "Inspection".
	 */
	private final String name;

	private Phase(int dbCode, String name)
	{
		this.dbCode = dbCode;
		this.name = name;
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IPhaseVisitor<R> visitor);

	public String getName()
	{
		return name;
	}

	/**
	 * The name of the phase with the system's own word for defects (such as "Defects" or "Bugs"):
	 * the rework phase is named after fixing them.
	 */
	public String getCustomName(String defectsLabelPluralCapitalized)
	{
		// Example: REWORK.getCustomName("Bugs") gives "Fixing Bugs"; every other phase ignores the
		// argument and returns its name.
		if (this == REWORK)
			return "Fixing " + defectsLabelPluralCapitalized;
		return name;
	}

	/** The number that the database stores for the phase. */
	public int getDbCode()
	{
		return dbCode;
	}

	/** The phase with the given database code; an unknown code is an {@link IllegalArgumentException}. */
	public static Phase fromDbCode(int dbCode)
	{
		// Example: fromDbCode(3) returns INSPECTING, while 0 or 8 throws.
		for (Phase phase : values())
			if (phase.dbCode == dbCode)
				return phase;
		throw new IllegalArgumentException("Unknown phase code: " + dbCode);
	}

	/** True once the review is over: completed, rejected or cancelled. */
	public boolean isTerminal()
	{
		// COMPLETED is terminal but not a failure, so the phases of isFail are a strict subset of
		// these.
		return this == COMPLETED || this == REJECTED || this == CANCELLED;
	}

	/** True for the phases that ended the review without completing it: rejected and cancelled. */
	public boolean isFail()
	{
		return this == REJECTED || this == CANCELLED;
	}

	/** True before the review proper starts: planning and annotating. */
	public boolean isPreInspection()
	{
		return this == PLANNING || this == ANNOTATING;
	}
}
