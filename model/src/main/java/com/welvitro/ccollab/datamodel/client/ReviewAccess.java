/*
 * Enumerates who may open a review. Each choice carries a stored one-character code, plus a
 * display name and help text for a drop-down. Two helpers split each rule into a participant
 * requirement and a group requirement.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Who may open a review. Each choice has a one-character code, which the database stores.
 */
public enum ReviewAccess implements IDropDownItem
{
	ANYONE('A', "Anyone", "Anyone who can log in can see the review."),
	GROUP('G', "Group members", "Only members of the review's group can see the review."),
	PARTICIPANTS('P', "Participants", "Only the participants of the review can see the review."),
	GROUP_OR_PARTICIPANTS('O', "Group members or participants",
			"Members of the review's group and the participants of the review can see the review."),
	GROUP_PARTICIPANTS('B', "Group members who are participants",
			"Only participants who are also members of the review's group can see the review.");

	/**
	 * The database stores this code, while getValue uses name(), so renaming a constant changes
	 * drop-down values but not stored rows.
	 */
	private final char code;
	private final String displayName;
	private final String helpText;

	private ReviewAccess(char code, String displayName, String helpText)
	{
		this.code = code;
		this.displayName = displayName;
		this.helpText = helpText;
	}

	public char getCode()
	{
		return code;
	}

	/** The value a drop-down sends for this choice: its name. */
	public String getValue()
	{
		return name();
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getHelpText()
	{
		return helpText;
	}

	/** True when a user must be a participant to see the review. */
	public boolean requiresParticipantAccess()
	{
		// GROUP_PARTICIPANTS needs both conditions. GROUP_OR_PARTICIPANTS and ANYONE need neither
		// on its own, so both helpers return false for them.
		return this == PARTICIPANTS || this == GROUP_PARTICIPANTS;
	}

	/** True when a user must be a member of the review's group to see the review. */
	public boolean requiresGroupAccess()
	{
		return this == GROUP || this == GROUP_PARTICIPANTS;
	}

	/** The choice with the given code; an unknown code is an {@link IllegalArgumentException}. */
	public static ReviewAccess fromCode(char code)
	{
		// Example: fromCode('B') returns GROUP_PARTICIPANTS. The codes are distinct, so the first
		// match is the only one.
		for (ReviewAccess access : values())
			if (access.code == code)
				return access;
		throw new IllegalArgumentException("Unknown review access code: " + code);
	}
}
