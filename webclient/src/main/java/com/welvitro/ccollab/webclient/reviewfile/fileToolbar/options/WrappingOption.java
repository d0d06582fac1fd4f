/*
 * Each constant carries its menu text and overrides accept to call its own visitor method. Callers
 * handle all three choices through one visitor interface, and any new constant must implement
 * accept.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileToolbar.options;

/**
 * What happens when the user steps past the last (or before the first) location of a file: go
 * round to the other end always, never, or after asking.
 */
public enum WrappingOption
{
	ALWAYS("Always wrap")
	{
		@Override
		public <T> T accept(IWrappingOptionVisitor<T> visitor)
		{
			return visitor.visitAlways();
		}
	},
	NEVER("Never wrap")
	{
		@Override
		public <T> T accept(IWrappingOptionVisitor<T> visitor)
		{
			return visitor.visitNever();
		}
	},
	PROMPT("Ask before wrapping")
	{
		@Override
		public <T> T accept(IWrappingOptionVisitor<T> visitor)
		{
			return visitor.visitPrompt();
		}
	};

	private final String label;

	WrappingOption(String label)
	{
		this.label = label;
	}

	/**
	 * Returns the text shown for the choice, e.g. "Never wrap" for NEVER.
	 */
	public String getLabel()
	{
		return label;
	}

	public abstract <T> T accept(IWrappingOptionVisitor<T> visitor);

	public interface IWrappingOptionVisitor<T>
	{
		T visitAlways();

		T visitNever();

		T visitPrompt();
	}
}
