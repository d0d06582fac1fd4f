/*
 * Lists the states a defect can be in, each with a stored one-character code and a display name,
 * and dispatches on them with a visitor that must handle all three states. Nothing here maps a
 * code back to a state.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * The states of a defect. Each has a one-character code, which the database stores.
 */
public enum DefectState
{
	OPEN('O', "Open")
	{
		@Override
		public <R> R accept(IDefectStateVisitor<R> visitor)
		{
			return visitor.visitOpen();
		}
	},
	FIXED('F', "Fixed")
	{
		@Override
		public <R> R accept(IDefectStateVisitor<R> visitor)
		{
			return visitor.visitFixed();
		}
	},
	/** The defect is tracked in an outside issue tracker. */
	EXTERNAL('E', "Tracked Externally")
	{
		@Override
		public <R> R accept(IDefectStateVisitor<R> visitor)
		{
			return visitor.visitExternal();
		}
	};

	/**
	 * Does something different for each defect state.
	 *
	 * @param <R> what the visit returns
	 */
	public interface IDefectStateVisitor<R>
	{
		R visitOpen();

		R visitFixed();

		R visitExternal();
	}

	private final char code;
	/**
	 * The display name; the enum's own name() still gives the constant, so EXTERNAL has getName
	 * "Tracked Externally" but name "EXTERNAL".
	 */
	private final String name;

	private DefectState(char code, String name)
	{
		this.code = code;
		this.name = name;
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(IDefectStateVisitor<R> visitor);

	/**
	 * Returned boxed, so callers get a Character object rather than the char field itself.
	 */
	public Character getCode()
	{
		return Character.valueOf(code);
	}

	public String getName()
	{
		return name;
	}
}
