/*
 * Checks the permission rules of CustomFieldModifyRole against fake participants that answer only
 * a user and a role system name, along with its lookups by HTML name and by value, and checks how
 * CommonHtmlHelper turns titles into element ids.
 */
package com.welvitro.ccollab.datamodel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.client.impl.DMUser;

class PermissionsAndIdsTest
{
	private static IUser user(int id)
	{
		return new DMUser(new DMUser.InitData(id, "User " + id));
	}

	private static IReviewParticipant participant(final IUser user, final String roleSystemName)
	{
		// Each proxy answers only the method names it checks and null for everything else, so the
		// role carries nothing but its system name.
		final IRole role = (IRole) Proxy.newProxyInstance(IRole.class.getClassLoader(), new Class<?>[] { IRole.class },
				(proxy, method, args) -> "getSystemName".equals(method.getName()) ? roleSystemName : null);
		return (IReviewParticipant) Proxy.newProxyInstance(IReviewParticipant.class.getClassLoader(),
				new Class<?>[] { IReviewParticipant.class },
				(proxy, method, args) -> "getUser".equals(method.getName()) ? user : "getRole".equals(method.getName()) ? role : null);
	}

	@Test
	void participantFieldsAreChangedOnlyByTheRolesTheFieldAllows()
	{
		IUser target = user(7);
		IReviewParticipant author = participant(user(1), "author");
		IReviewParticipant moderator = participant(user(2), "moderator");
		IReviewParticipant self = participant(user(7), "reviewer");
		// ANY allows even a null participant, AUTHOR refuses one, AUTHOR and AUTHOR_MODERATOR
		// follow the role name, and ASSIGNED accepts the participant whose user is user 7, the
		// same id as the separately built target, while refusing the author.
		assertTrue(CustomFieldModifyRole.ANY.isAllowToModify(null, target));
		assertFalse(CustomFieldModifyRole.AUTHOR.isAllowToModify(null, target));
		assertTrue(CustomFieldModifyRole.AUTHOR.isAllowToModify(author, target));
		assertFalse(CustomFieldModifyRole.AUTHOR.isAllowToModify(moderator, target));
		assertTrue(CustomFieldModifyRole.AUTHOR_MODERATOR.isAllowToModify(moderator, target));
		assertTrue(CustomFieldModifyRole.ASSIGNED.isAllowToModify(self, target));
		assertFalse(CustomFieldModifyRole.ASSIGNED.isAllowToModify(author, target));
		assertTrue(CustomFieldModifyRole.MODERATOR_ASSIGNED.isAllowToModify(self, target));
		assertEquals(CustomFieldModifyRole.AUTHOR_ASSIGNED, CustomFieldModifyRole.fromHtmlName("author_assigned"));
		assertEquals(CustomFieldModifyRole.MODERATOR, CustomFieldModifyRole.getModifyRoleByValue(2));
		// An unknown value gives null rather than an exception.
		assertNull(CustomFieldModifyRole.getModifyRoleByValue(99));
	}

	@Test
	void elementIdsAreMadeFromTitles()
	{
		// The leading space and the brackets are dropped, letters are lowered and spaces become
		// hyphens; in the next case the double hyphen becomes one and the trailing '!' goes.
		assertEquals("review-overview-optional", CommonHtmlHelper.getElementId(" Review Overview (optional)"));
		assertEquals("q3-goal", CommonHtmlHelper.getElementId("Q3--Goal!"));
		// A title with no letters or digits gives null, as does null itself.
		assertNull(CommonHtmlHelper.getElementId("!!"));
		assertNull(CommonHtmlHelper.getElementId(null));
	}
}
