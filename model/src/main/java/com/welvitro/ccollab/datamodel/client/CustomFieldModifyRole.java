/*
 * Stores which roles may edit a participant's custom field value as a number for the database and
 * a name for forms. fromHtmlName and getModifyRoleByValue turn those back into constants.
 * isAllowToModify works out the current participant's role from its system name and user id, then
 * checks it against the constant's combination of author, moderator and assigned participant.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Who may change a participant's value of a custom field: anyone, or some of the review's author,
 * its moderator and the participant the value belongs to ("assigned"). Each choice has a number,
 * which the database stores.
 */
public enum CustomFieldModifyRole
{
	ANY(0, "Any participant"),
	AUTHOR(1, "Author"),
	MODERATOR(2, "Moderator"),
	ASSIGNED(3, "Assigned participant"),
	AUTHOR_MODERATOR(4, "Author or moderator"),
	AUTHOR_ASSIGNED(5, "Author or assigned participant"),
	MODERATOR_ASSIGNED(6, "Moderator or assigned participant");

	/**
	 * Compared with the system name of the participant's role, not with its display name.
	 */
	private static final String AUTHOR_ROLE = "author";
	private static final String MODERATOR_ROLE = "moderator";

	private final int value;
	private final String htmlName;

	private CustomFieldModifyRole(int value, String htmlName)
	{
		this.value = value;
		this.htmlName = htmlName;
	}

	public int getValue()
	{
		return value;
	}

	/** The name shown in forms. */
	public String getHtmlName()
	{
		return htmlName;
	}

	/** The value of the choice in forms: its number. */
	public String getHtmlValue()
	{
		return String.valueOf(value);
	}

	@Override
	public String toString()
	{
		return htmlName;
	}

	/** The choice with the given number, or null when there is none. */
	public static CustomFieldModifyRole getModifyRoleByValue(int value)
	{
		// A linear search over the seven constants; an unknown number such as 7 gives null rather
		// than an exception.
		for (CustomFieldModifyRole role : values())
			if (role.value == value)
				return role;
		return null;
	}

	/**
	 * The choice with the given name, which may be the form name or the constant's name, in any
	 * case; an unknown name is an {@link IllegalArgumentException}.
	 */
	public static CustomFieldModifyRole fromHtmlName(String name)
	{
		// "author" matches AUTHOR by its form name, "author_moderator" matches by the constant's
		// name. A null name matches nothing, since equalsIgnoreCase(null) is false, so it throws.
		for (CustomFieldModifyRole role : values())
			if (role.htmlName.equalsIgnoreCase(name) || role.name().equalsIgnoreCase(name))
				return role;
		throw new IllegalArgumentException("Unknown custom field modify role: " + name);
	}

	/**
	 * Whether the current participant may change the value that belongs to the target user. A user
	 * who is no participant may only do so when anyone may.
	 */
	public boolean isAllowToModify(IReviewParticipant currentParticipant, IUser targetUser)
	{
		// ANY is checked before the null test, so it allows even a user who is no participant.
		if (this == ANY)
			return true;
		if (currentParticipant == null)
			return false;
		// A participant without a role is neither author nor moderator, but may still count as
		// assigned.
		String role = currentParticipant.getRole() == null ? null : currentParticipant.getRole().getSystemName();
		boolean author = AUTHOR_ROLE.equals(role);
		boolean moderator = MODERATOR_ROLE.equals(role);
		// Compares user ids, so a null user on either side means not assigned.
		boolean assigned = currentParticipant.getUser() != null && targetUser != null
				&& currentParticipant.getUser().getId() == targetUser.getId();
		switch (this)
		{
		case AUTHOR:
			return author;
		case MODERATOR:
			return moderator;
		case ASSIGNED:
			return assigned;
		case AUTHOR_MODERATOR:
			return author || moderator;
		case AUTHOR_ASSIGNED:
			return author || assigned;
		// Only MODERATOR_ASSIGNED reaches here, since ANY returned above. Example: under
		// AUTHOR_ASSIGNED, a moderator editing their own value has author false and assigned true,
		// and is allowed.
		default:
			return moderator || assigned;
		}
	}
}
