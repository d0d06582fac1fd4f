/*
 * Lists the signature states of a review or a participant, each with a one-character code and a
 * display name, and maps codes back to states. A visitor lets callers branch on the state.
 * getNoSignStatusText combines the review's state, the participant's state and a permission flag
 * into the reason, if any, that signing is unavailable.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Whether a review, or a participant of it, has signed the review off. Each status has a
 * one-character code, which the database stores.
 */
public enum SignatureStatus
{
	SIGNED('S', "Signed")
	{
		@Override
		public <R> R accept(ISignatureStatusVisitor<R> visitor)
		{
			return visitor.visitSigned();
		}
	},
	DECLINED('D', "Declined")
	{
		@Override
		public <R> R accept(ISignatureStatusVisitor<R> visitor)
		{
			return visitor.visitDeclined();
		}
	},
	UNSIGNED('U', "Unsigned")
	{
		@Override
		public <R> R accept(ISignatureStatusVisitor<R> visitor)
		{
			return visitor.visitUnsigned();
		}
	};

	/**
	 * Does something different for each status.
	 *
	 * @param <R> what the visit returns
	 */
	public interface ISignatureStatusVisitor<R>
	{
		R visitSigned();

		R visitDeclined();

		R visitUnsigned();
	}

	/**
	 * Must be unique among the constants, since fromCharCode returns the first constant whose code
	 * matches.
	 */
	private final char charCode;
	private final String displayName;

	private SignatureStatus(char charCode, String displayName)
	{
		this.charCode = charCode;
		this.displayName = displayName;
	}

	/** Calls the visitor method of this constant and returns its result. */
	public abstract <R> R accept(ISignatureStatusVisitor<R> visitor);

	public char getCharCode()
	{
		return charCode;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/** The status with the given code; an unknown code is an {@link IllegalArgumentException}. */
	public static SignatureStatus fromCharCode(char charCode)
	{
		// Linear scan of the three constants: 'S' gives SIGNED, while a code that no constant has,
		// such as 'X', falls through to the exception.
		for (SignatureStatus status : values())
			if (status.charCode == charCode)
				return status;
		throw new IllegalArgumentException("Unknown signature status code: " + charCode);
	}

	/**
	 * Why the current participant cannot sign the review now, or null when they can: once the
	 * review or the participant has signed or declined there is nothing left to sign, and otherwise
	 * signing must be allowed.
	 */
	public static String getNoSignStatusText(SignatureStatus reviewStatus, SignatureStatus participantStatus,
			boolean isAllowedToSign)
	{
		// The review's state is checked first, so a SIGNED review with a DECLINED participant is
		// reported as signed; a null state matches none of these checks.
		if (reviewStatus == SIGNED)
			return "This review has been signed.";
		if (reviewStatus == DECLINED)
			return "Signing this review has been declined.";
		if (participantStatus == SIGNED)
			return "You have signed this review.";
		if (participantStatus == DECLINED)
			return "You have declined to sign this review.";
		// Reached only when neither state is SIGNED or DECLINED, for example UNSIGNED and
		// UNSIGNED; then the flag alone decides between this text and null.
		if (!isAllowedToSign)
			return "You are not allowed to sign this review.";
		return null;
	}
}
