/*
 * Translates server-side review data-model objects into the JSON-RPC response beans that
 * JsonUtils.create instantiates, and converts a few enums between the two sides by matching
 * constant names. Public entry points such as getReviewSummary, getReviewFile, getReviewMaterials
 * and getClientScmMaterials call down through private helpers. In this way a review summary fans
 * out into conversations, comments, defects, locators, participants, checklists and SCM materials.
 * No fields are kept, and every method is static and builds fresh beans from its arguments. Null
 * handling differs by method: most single-object converters return an empty bean, a few return
 * null, and many list converters require a non-null list.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IRemoteSystem;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.ccollab.datamodel.client.IReviewSummaryChange;
import com.welvitro.ccollab.datamodel.client.ITemplateChecklist;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.DMAutomaticLink;
import com.welvitro.ccollab.datamodel.client.impl.DMClientAtomicChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMClientFile;
import com.welvitro.ccollab.datamodel.client.impl.DMClientFileDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMClientScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMComment;
import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMConversationSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldString;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMRole;
import com.welvitro.ccollab.datamodel.client.impl.DMScm;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemType;
import com.welvitro.collaborator.json.interfaces.group.response.GroupDescription;
import com.welvitro.collaborator.json.interfaces.remotesystem.ReviewRemoteSystemType;
import com.welvitro.collaborator.json.interfaces.review.AutomaticLink;
import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklist;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;
import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.Scm;
import com.welvitro.collaborator.json.interfaces.review.TemplateChecklist;
import com.welvitro.collaborator.json.interfaces.review.conversation.CommentSummary;
import com.welvitro.collaborator.json.interfaces.review.conversation.Conversation;
import com.welvitro.collaborator.json.interfaces.review.conversation.DefectSummary;
import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;
import com.welvitro.collaborator.json.interfaces.review.conversation.LocatorByVersion;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ConversationSummary;
import com.welvitro.collaborator.json.interfaces.review.materials.ConsolidationMethod;
import com.welvitro.collaborator.json.interfaces.review.materials.ReviewVersion;
import com.welvitro.collaborator.json.interfaces.review.materials.Source;
import com.welvitro.collaborator.json.interfaces.review.materials.Version;
import com.welvitro.collaborator.json.interfaces.review.response.DefectLogEntry;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantState;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewFile;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewGeneralInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewMaterials;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewMovingOn;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipant;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewRemoteSystem;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewRemoteSystemItem;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummary;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummaryChange;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummaryChangelist;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummaryFile;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplate;
import com.welvitro.collaborator.json.interfaces.review.response.ScmMaterials;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldModifyRole;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettings;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldType;
import com.welvitro.collaborator.json.interfaces.systemadmin.RoleSettings;
import com.welvitro.collaborator.json.interfaces.user.ClientFileDefect;
import com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist;
import com.welvitro.collaborator.json.interfaces.user.response.ClientFile;
import com.welvitro.collaborator.json.interfaces.user.response.ClientScmMaterials;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Holds only static conversion methods and no instance state, so calls share nothing and can be
 * made in any order.
 */
public class ConvertUtility {

	/**
	 * A null date becomes an empty string rather than null, so every date field built through here
	 * is a string. Non-null dates go through the shared formatter from JsonUtils, which means the
	 * wire format is defined there and not in this class.
	 */
	public static String dateToString(Date date) {
		if (date == null) {
			return "";
		}
		return JsonUtils.getDateFormat().format(date);
	}

	/**
	 * Unlike most converters here, a null group yields null rather than an empty bean, so
	 * getReviewParticipant and getReviewGeneralInfo can set a null group. Enabled is taken from
	 * isActive and allowAssociateWithReviews from isAssociableWithReviews. The level is left unset
	 * here and is filled only by getGroupDescriptionList.
	 */
	public static GroupDescription getGroupDescription(IGroup group) {

		if (group == null) {
			return null;
		}

		// Every response bean in this class is obtained from JsonUtils.create rather than
		// constructed directly.
		GroupDescription gd = JsonUtils.create(GroupDescription.class);
		gd.setAllowAssociateWithReviews(group.isAssociableWithReviews());
		gd.setDescription(group.getDescription());
		gd.setEnabled(group.isActive());
		gd.setTitle(group.getTitle());
		gd.setGuid(group.getGuid());
		gd.setReviewPool(group.isReviewPool());
		return gd;
	}

	/**
	 * Flattens the group list into descriptions in the order getNodes yields them. Each
	 * description is tagged with its depth from getLevel, so the client can rebuild the hierarchy.
	 * A null list gives an empty mutable list. Each node is expected to be non-null, since the
	 * level is set on the converted result.
	 */
	public static List<GroupDescription> getGroupDescriptionList(final GroupsList groupsList) {
		ArrayList<GroupDescription> returnList = new ArrayList<GroupDescription>();
		if (groupsList != null) {
			for (IGroup node : groupsList.getNodes()) {
				GroupDescription gd = getGroupDescription(node);
				gd.setLevel(groupsList.getLevel(node));
				returnList.add(gd);
			}
		}
		return returnList;
	}


	/**
	 * Always returns a bean: a null user yields an empty UserInfo rather than null. The display
	 * name is taken from getRealName and sent as fullName, and the admin flag comes from
	 * isAdministrator.
	 */
	public static UserInfo getUserInfo(User user) {
		UserInfo userInfo = JsonUtils.create(UserInfo.class);
		if (user != null) {

			userInfo.setId(user.getId());
			userInfo.setGuid(user.getGuid());
			userInfo.setLogin(user.getLogin());
			userInfo.setFullName(user.getRealName());
			userInfo.setPhone(user.getPhone());
			userInfo.setEmail(user.getEmail());
			userInfo.setEnabled(user.isEnabled());
			userInfo.setAdmin(user.isAdministrator());
			// This is the only field that reaches beyond the user object itself. It requires
			// getEngine to return non-null, passes null as the second argument to the mapping
			// lookup, and stores the result of asMap.
			userInfo.setRemoteMapping(user.getEngine().getUserRemoteUserMapping(user, null).asMap());
		}
		return userInfo;
	}

	/**
	 * Returns a lazy Guava view over the source list rather than a copy. The function runs again
	 * each time an element is read, so repeated reads create new beans and later changes to the
	 * source list show through. A null source gives an empty list, and a null element gives an
	 * empty defect bean.
	 */
	private static List<com.welvitro.collaborator.json.interfaces.user.ClientFileDefect> getClientFileDefect(ArrayList<DMClientFileDefect> dmClientFileDefects, com.welvitro.collaborator.json.interfaces.user.response.ClientFile clientFile) {
		if (dmClientFileDefects == null) {
			return new ArrayList<com.welvitro.collaborator.json.interfaces.user.ClientFileDefect>();
		}

		List<com.welvitro.collaborator.json.interfaces.user.ClientFileDefect> clientFileDefects = Lists.transform(
				dmClientFileDefects,
				new Function<DMClientFileDefect, com.welvitro.collaborator.json.interfaces.user.ClientFileDefect>() {
					@Override
					public com.welvitro.collaborator.json.interfaces.user.ClientFileDefect apply(DMClientFileDefect dmClientFileDefect) {
						com.welvitro.collaborator.json.interfaces.user.ClientFileDefect clientFileDefect = JsonUtils.create(com.welvitro.collaborator.json.interfaces.user.ClientFileDefect.class);

						if (dmClientFileDefect != null) {
							clientFileDefect.setDefectId(dmClientFileDefect.getDefectId());
							clientFileDefect.setText(dmClientFileDefect.getText());
							// The defect state is sent as its enum constant name, so getState must
							// be non-null for every non-null defect.
							clientFileDefect.setState(dmClientFileDefect.getState().name());
							clientFileDefect.setOriginVersionId(dmClientFileDefect.getOriginVersionId());
							// The origin locator goes through getLocator, so a missing locator is
							// reported with type Overall rather than being left empty.
							clientFileDefect.setOriginLocator(getLocator(dmClientFileDefect.getOriginLocator()));
							clientFileDefect.setOriginVersionContentMD5(dmClientFileDefect.getOriginVersionContentMD5());

						}

						return clientFileDefect;
					}
				}
		);

		return clientFileDefects;
	}

	/**
	 * A null entry yields an empty bean. For a real entry the local file must be present, because
	 * its path is read unconditionally. Its defect list is converted lazily by
	 * getClientFileDefect.
	 */
	private static com.welvitro.collaborator.json.interfaces.user.response.ClientFile getClientFile(DMClientFile dmClientFile) {
		com.welvitro.collaborator.json.interfaces.user.response.ClientFile clientFile = JsonUtils.create(com.welvitro.collaborator.json.interfaces.user.response.ClientFile.class);

		if (dmClientFile != null) {
			clientFile.setLocalFile(dmClientFile.getLocalFile().getPath());
			clientFile.setDefects(getClientFileDefect(dmClientFile.getDefects(), clientFile));
		}
		return clientFile;
	}


	/**
	 * Copies eagerly into a list sized to the input and keeps the input order. Unlike the lazy
	 * converters around it, the input list must be non-null. Null elements become empty beans.
	 */
	private static List<com.welvitro.collaborator.json.interfaces.user.response.ClientFile> getClientFiles(ArrayList<DMClientFile> dmClientFiles) {
		List<com.welvitro.collaborator.json.interfaces.user.response.ClientFile> clientFiles = Lists.newArrayListWithCapacity(dmClientFiles.size());

		for (DMClientFile dmClientFile : dmClientFiles) {
			com.welvitro.collaborator.json.interfaces.user.response.ClientFile clientFile = getClientFile(dmClientFile);

			clientFiles.add(clientFile);
		}

		return clientFiles;
	}

	/**
	 * A lazy view, like getClientFileDefect: each element read builds a fresh changelist bean and
	 * converts that changelist's client files eagerly. Null input gives an empty list.
	 */
	private static List<com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist> getClientAtomicChangelists(List<DMClientAtomicChangelist> dmClientAtomicChangelists) {
		if (dmClientAtomicChangelists == null) {
			return new ArrayList<com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist>();
		}

		List<com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist> clientAtomicChangelists = Lists.transform(
				dmClientAtomicChangelists,
				new Function<DMClientAtomicChangelist, com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist>() {
					@Override
					public com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist apply(DMClientAtomicChangelist dmClientAtomicChangelist) {
						com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist clientAtomicChangelist = JsonUtils.create(com.welvitro.collaborator.json.interfaces.user.response.ClientAtomicChangelist.class);

						if (dmClientAtomicChangelist != null) {
							clientAtomicChangelist.setScmId(dmClientAtomicChangelist.getScmId());
							clientAtomicChangelist.setClientFiles(getClientFiles(dmClientAtomicChangelist.getClientFiles()));
						}

						return clientAtomicChangelist;
					}
				}
		);

		return clientAtomicChangelists;
	}

	/**
	 * Public entry point for client SCM materials. It returns a lazy transformed view, so the
	 * nested client files and atomic changelists are rebuilt each time an element is read. This
	 * matters when a caller iterates or serializes the result more than once. Null input gives an
	 * empty ArrayList.
	 */
	public static List<ClientScmMaterials> getClientScmMaterials(ArrayList<DMClientScmMaterials> dmClientScmMaterials) {
		if (dmClientScmMaterials == null) {
			return new ArrayList<ClientScmMaterials>();
		}

		List<ClientScmMaterials> clientScmMaterials = Lists.transform(
				dmClientScmMaterials,
				new Function<DMClientScmMaterials, ClientScmMaterials>() {
					@Override
					public ClientScmMaterials apply(DMClientScmMaterials dmClientScmMaterial) {
						ClientScmMaterials clientScmMaterialsObject = JsonUtils.create(ClientScmMaterials.class);

						// A null element still produces a bean, with review id, token and both
						// nested lists left unset.
						if (dmClientScmMaterial != null) {
							clientScmMaterialsObject.setReviewId(dmClientScmMaterial.getReviewId());
							clientScmMaterialsObject.setToken(dmClientScmMaterial.getToken());
							clientScmMaterialsObject.setClientFiles(getClientFiles(dmClientScmMaterial.getClientFiles()));
							clientScmMaterialsObject.setClientAtomicChangelists(getClientAtomicChangelists(dmClientScmMaterial.getClientAtomicChangelists()));
						}

						return clientScmMaterialsObject;
					}
				}
		);

		return clientScmMaterials;
	}

	/**
	 * Copies the role's fields one to one, including the minimum and maximum counts and the
	 * signing requirement. A null role yields an empty bean, so a participant without a role still
	 * carries a role object.
	 */
	private static RoleSettings getRoleSettings(DMRole dmRole) {
		RoleSettings roleSettings = JsonUtils.create(RoleSettings.class);

		if (dmRole != null) {
			roleSettings.setId(dmRole.getId());
			roleSettings.setDescription(dmRole.getDescription());
			roleSettings.setMaximumAllowedInReview(dmRole.getMaximumAllowedInReview());
			roleSettings.setMinimumRequiredInReview(dmRole.getMinimumRequiredInReview());
			roleSettings.setName(dmRole.getName());
			roleSettings.setRequiredToSign(dmRole.isRequiredToSign());
			roleSettings.setSystemName(dmRole.getSystemName());
		}

		return roleSettings;
	}

	/**
	 * A lazy view that delegates each element to getRoleSettings. Null input gives an empty list.
	 */
	private static List<RoleSettings> getRoles(List<DMRole> dmRoles) {

		if (dmRoles == null) {
			return new ArrayList<RoleSettings>();
		}

		List<RoleSettings> roles = Lists.transform(
				dmRoles,
				new Function<DMRole, RoleSettings>() {
					public RoleSettings apply(DMRole dmRole) {

						return getRoleSettings(dmRole);
					}
				}
		);
		return roles;
	}

	/**
	 * Copies link-detection settings. The regex is passed through as a string, with case
	 * sensitivity carried in its own field, and it is not compiled here. A null link yields an
	 * empty bean.
	 */
	private static AutomaticLink getAutomaticLink(DMAutomaticLink dmAutomaticLink) {
		AutomaticLink automaticLink = JsonUtils.create(AutomaticLink.class);

		if (dmAutomaticLink != null) {
			automaticLink.setTitle(dmAutomaticLink.getTitle());
			automaticLink.setCaseSensitive(dmAutomaticLink.isCaseSensitive());
			automaticLink.setRegex(dmAutomaticLink.getRegex());
			automaticLink.setTooltip(dmAutomaticLink.getTooltip());
			automaticLink.setUrlFormat(dmAutomaticLink.getUrlFormat());
		}
		return automaticLink;
	}

	/**
	 * A lazy view that delegates to getAutomaticLink. Null input gives an empty list. It is used
	 * by both getReviewTemplate and getReviewFile.
	 */
	private static List<AutomaticLink> getAutomaticLinks(List<DMAutomaticLink> dmAutomaticLinks) {
		if (dmAutomaticLinks == null) {
			return new ArrayList<AutomaticLink>();
		}

		List<AutomaticLink> automaticLinks = Lists.transform(
				dmAutomaticLinks,
				new Function<DMAutomaticLink, AutomaticLink>() {
					@Override
					public AutomaticLink apply(DMAutomaticLink dmAutomaticLink) {
						return getAutomaticLink(dmAutomaticLink);
					}
				}
		);

		return automaticLinks;
	}

	/**
	 * Maps by constant name, so both enums must declare the same names. A name that Phase lacks
	 * makes valueOf throw IllegalArgumentException. Null maps to null.
	 */
	public static Phase fromReviewPhase(ReviewPhase reviewPhase) {
		if (reviewPhase == null) {
			return null;
		}

		return Phase.valueOf(reviewPhase.name());
	}

	/**
	 * The inverse of fromReviewPhase, with the same name-matching rule and the same null
	 * passthrough. It is used for custom-field phases and for the moving-on phase.
	 */
	public static ReviewPhase fromPhase(Phase phase) {
		if (phase == null) {
			return null;
		}

		return ReviewPhase.valueOf(phase.name());
	}

	/**
	 * The input is a HashSet, so the output order follows the set's iteration order, which is
	 * unspecified. The set must be non-null. A null element would map to null through fromPhase.
	 */
	private static List<ReviewPhase> getReviewPhases(HashSet<Phase> phases) {
		List<ReviewPhase> reviewPhases = Lists.newArrayListWithCapacity(phases.size());

		for (Phase phase : phases) {
			reviewPhases.add(fromPhase(phase));
		}
		return reviewPhases;
	}

	/**
	 * Maps each of the seven listed data-model modify roles explicitly to the JSON constant of the
	 * same name. Null, or any constant not listed, yields null, which leaves the setting unset.
	 */
	private static CustomFieldModifyRole fromCustomFieldModifyRole(final com.welvitro.ccollab.datamodel.client.CustomFieldModifyRole modifyRole) {
		if (modifyRole == null) {
			return null;
		}

		switch (modifyRole) {
			case ANY:
				return CustomFieldModifyRole.ANY;
			case ASSIGNED:
				return CustomFieldModifyRole.ASSIGNED;
			case AUTHOR:
				return CustomFieldModifyRole.AUTHOR;
			case MODERATOR:
				return CustomFieldModifyRole.MODERATOR;
			case AUTHOR_MODERATOR:
				return CustomFieldModifyRole.AUTHOR_MODERATOR;
			case AUTHOR_ASSIGNED:
				return CustomFieldModifyRole.AUTHOR_ASSIGNED;
			case MODERATOR_ASSIGNED:
				return CustomFieldModifyRole.MODERATOR_ASSIGNED;
			default:
				return null;
		}
	}

	/**
	 * Second half of building one custom field's settings. getCustomFieldSettings has already
	 * filled the type-specific parts; this method fills the shared ones and appends the bean to
	 * the list. The bean is appended whether or not the field is null.
	 */
	private static void setCustomFieldSettings(List<CustomFieldSettings> listOfCustomFieldSettings, CustomFieldSettings customFieldSettings, final ICustomField customField) {

		if (customField != null) {
			customFieldSettings.setDescription(customField.getDescription());
			customFieldSettings.setTitle(customField.getTitle());
			// Visible and mandatory phases are converted separately. Both sets must be non-null
			// for getReviewPhases.
			customFieldSettings.setVisiblePhases(getReviewPhases(customField.getVisiblePhases()));
			customFieldSettings.setRequired(customField.isRequired());
			customFieldSettings.setMandatoryPhases(getReviewPhases(customField.getMandatoryPhases()));
			customFieldSettings.setAllowInspectionReworkMoving(customField.isAllowInspectionReworkMoving());
			customFieldSettings.setCustomFieldModifyRole(fromCustomFieldModifyRole(customField.getModifyRole()));

			// Only fields of the concrete single-line string class carry a validator. The compiled
			// Pattern goes back as its source text through pattern(), and a field without a
			// pattern leaves the validator unset.
			if (customField instanceof DMCustomFieldString) {
				Pattern pattern = ((DMCustomFieldString) customField).getValidator();
				if (pattern != null) {
					customFieldSettings.setValidator(pattern.pattern());
				}

			}
		}

		listOfCustomFieldSettings.add(customFieldSettings);
	}

	/**
	 * Builds one settings bean per field and keeps the input order. The switch fills the
	 * subtype-specific parts by casting to the concrete class that matches getType, so a field
	 * whose type and class disagree throws ClassCastException. A type outside the five cases
	 * leaves customFieldType and the subtype fields unset. Each element must be non-null, because
	 * getType is called first.
	 */
	private static List<CustomFieldSettings> getCustomFieldSettings(final List<? extends ICustomField> customFields) {
		List<CustomFieldSettings> listOfCustomFieldSettings = Lists.newArrayListWithCapacity(customFields.size());

		for (final ICustomField customField : customFields) {
			CustomFieldSettings customFieldSettings = JsonUtils.create(CustomFieldSettings.class);

			// For example, a STRING field with minimum length 1 and maximum 80 gets both lengths
			// and its default value here, then its validator and phases in setCustomFieldSettings.
			switch (customField.getType()) {
				case MULTI_SELECTION:
					// Multi-selection fields carry their items but, unlike the selection and
					// tree-selection cases, no default value.
					customFieldSettings.setItems(((DMCustomFieldMultiSelection) customField).getItems());
					customFieldSettings.setCustomFieldType(com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldType.MULTI_SELECTION);
					break;

				case SELECTION:
					final DMCustomFieldSelection dmCustomFieldSelection = (DMCustomFieldSelection) customField;

					customFieldSettings.setDefaultValue(dmCustomFieldSelection.getDefaultValue());
					customFieldSettings.setItems(dmCustomFieldSelection.getItems());

					customFieldSettings.setCustomFieldType(com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldType.SELECTION);
					break;

				case STRING:
					final DMCustomFieldString dmCustomFieldString = (DMCustomFieldString) customField;

					customFieldSettings.setDefaultValue(dmCustomFieldString.getDefaultValue());
					customFieldSettings.setMaximumLength(dmCustomFieldString.getMaximumLength());
					customFieldSettings.setMinimumLength(dmCustomFieldString.getMinimumLength());

					customFieldSettings.setCustomFieldType(com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldType.STRING);
					break;

				case STRINGBIG:
					final DMCustomFieldStringBig dmCustomFieldStringBig = (DMCustomFieldStringBig) customField;

					customFieldSettings.setDefaultValue(dmCustomFieldStringBig.getDefaultValue());
					customFieldSettings.setMaximumLength(dmCustomFieldStringBig.getMaximumLength());
					customFieldSettings.setMinimumLength(dmCustomFieldStringBig.getMinimumLength());

					customFieldSettings.setCustomFieldType(com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldType.STRINGBIG);
					break;

				case TREE_SELECTION:
					final DMCustomFieldTreeSelection dmCustomFieldTreeSelection = (DMCustomFieldTreeSelection) customField;

					customFieldSettings.setDefaultValue(dmCustomFieldTreeSelection.getDefaultValue());
					customFieldSettings.setItems(dmCustomFieldTreeSelection.getItems());

					customFieldSettings.setCustomFieldType(com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldType.TREE_SELECTION);
					break;
			}
			setCustomFieldSettings(listOfCustomFieldSettings, customFieldSettings, customField);
		}
		return listOfCustomFieldSettings;
	}


	/**
	 * Public so that a template can be converted on its own; it is also nested in each review's
	 * general info. The defect, participant and review custom field groups all go through
	 * getCustomFieldSettings, and each group list must be non-null because that method sizes its
	 * output from it. usedByDefault is taken from isDefault. A null template yields an empty bean.
	 */
	public static ReviewTemplate getReviewTemplate(DMReviewTemplate dmReviewTemplate) {
		ReviewTemplate reviewTemplate = JsonUtils.create(ReviewTemplate.class);

		if (dmReviewTemplate != null) {
			reviewTemplate.setId(dmReviewTemplate.getId());
			reviewTemplate.setDescription(dmReviewTemplate.getDescription());
			reviewTemplate.setName(dmReviewTemplate.getName());
			reviewTemplate.setRoles(getRoles(dmReviewTemplate.getRoles()));
			reviewTemplate.setAutomaticLinks(getAutomaticLinks(dmReviewTemplate.getAutomaticLinks()));
			reviewTemplate.setDefectCustomFields(getCustomFieldSettings(dmReviewTemplate.getDefectCustomFields()));
			reviewTemplate.setParticipantCustomFields(getCustomFieldSettings(dmReviewTemplate.getParticipantCustomFields()));
			reviewTemplate.setReviewCustomFields(getCustomFieldSettings(dmReviewTemplate.getReviewCustomFields()));
			reviewTemplate.setUsedByDefault(dmReviewTemplate.isDefault());
			reviewTemplate.setActive(dmReviewTemplate.isActive());
			reviewTemplate.setRemoteSystemLinksEnabled(dmReviewTemplate.isRemoteSystemLinksEnabled());
			reviewTemplate.setCommentsDuringRework(dmReviewTemplate.isCommentsDuringReworkEnabled());
			reviewTemplate.setCommentsAfterDeadline(dmReviewTemplate.isCommentsAfterDeadlineEnabled());
		}
		return reviewTemplate;
	}

	/**
	 * Builds the short person form used across conversations, defects and participants: initials,
	 * display name sent as fullName, and id. A null contributor yields an empty bean.
	 */
	private static Contributor getContributor(IContributor dmContributor) {
		Contributor contributor = JsonUtils.create(Contributor.class);

		if (dmContributor != null) {
			contributor.setInitials(dmContributor.getInitials());
			contributor.setFullName(dmContributor.getDisplayName());
			contributor.setId(dmContributor.getId());
		}

		return contributor;
	}

	/**
	 * Unlike the other list converters, a null list yields null rather than an empty list, so the
	 * contributors field is then left null. Otherwise the order is kept and null elements become
	 * empty beans.
	 */
	private static List<Contributor> getContributors(ArrayList<DMContributor> dmContributors) {

		if (dmContributors == null) {
			return null;
		}

		List<Contributor> contributors = Lists.newArrayListWithCapacity(dmContributors.size());

		for (IContributor dmContributor : dmContributors) {
			Contributor contributor = getContributor(dmContributor);

			contributors.add(contributor);
		}

		return contributors;
	}

	/**
	 * Turns a title-to-values map into one target per custom field and copies each value set into
	 * a new list. The map must be non-null. The map and the sets both iterate in unspecified
	 * order, so neither the fields nor the values come back in a fixed order. For example,
	 * {Severity=[Major]} becomes a single target titled Severity with values [Major].
	 */
	private static List<CustomFieldSettingsTarget> getCustomFieldSettingsTargets(HashMap<String, HashSet<String>> customFieldValues) {
		List<CustomFieldSettingsTarget> customFieldSettingsTargets = Lists.newArrayListWithCapacity(customFieldValues.size());

		for (Map.Entry<String, HashSet<String>> customFieldValuesEntry : customFieldValues.entrySet()) {
			CustomFieldSettingsTarget customFieldSettingsTarget = JsonUtils.create(CustomFieldSettingsTarget.class);

			String key = customFieldValuesEntry.getKey();
			HashSet<String> values = customFieldValuesEntry.getValue();

			customFieldSettingsTarget.setCustomFieldTitle(key);
			customFieldSettingsTarget.setCustomFieldValue(new ArrayList<String>(values));

			customFieldSettingsTargets.add(customFieldSettingsTarget);
		}

		return customFieldSettingsTargets;
	}

	/**
	 * The creator is read twice, once as a contributor bean and once for creatorId, so it must be
	 * non-null for a non-null defect. The permission reasons pass through unchanged. Custom field
	 * values go through getCustomFieldSettingsTargets, which requires a non-null map. A null
	 * defect yields an empty bean.
	 */
	private static DefectSummary getDefectSummary(DMDefect dmDefect) {
		DefectSummary defectSummary = JsonUtils.create(DefectSummary.class);

		if (dmDefect != null) {

			defectSummary.setCreator(getContributor(dmDefect.getCreator()));
			defectSummary.setCreationDate(dateToString(dmDefect.getCreationDate()));
			defectSummary.setCreatorId(dmDefect.getCreator().getId());
			defectSummary.setDefectId(dmDefect.getId());
			defectSummary.setText(dmDefect.getText());
			defectSummary.setState(dmDefect.getState().name());
			defectSummary.setExternalName(dmDefect.getExternalName());
			defectSummary.setWhyNotAllowedToFix(dmDefect.getWhyNotAllowedToFix());
			defectSummary.setWhyNotAllowedToModify(dmDefect.getWhyNotAllowedToModify());
			defectSummary.setWhyNotAllowedToDelete(dmDefect.getWhyNotAllowedToDelete());
			defectSummary.setCustomFieldValue(getCustomFieldSettingsTargets(dmDefect.getCustomFieldValues()));
		}
		return defectSummary;
	}

	/**
	 * Eager and order-preserving. The list must be non-null, and null elements become empty beans.
	 */
	private static List<DefectSummary> getDefectSummarys(List<DMDefect> dmDefects) {
		List<DefectSummary> defectSummarys = Lists.newArrayListWithCapacity(dmDefects.size());

		for (DMDefect dmDefect : dmDefects) {
			DefectSummary defectSummary = getDefectSummary(dmDefect);

			defectSummarys.add(defectSummary);
		}

		return defectSummarys;
	}

	/**
	 * There is no per-element null check here: every comment, and each comment's creator, type and
	 * publish state, must be non-null. Type and publish state are sent as enum names, and isRead
	 * becomes markedRead. The creation date goes through dateToString.
	 */
	private static List<CommentSummary> getCommentSummarys(List<DMComment> dmComments) {
		List<CommentSummary> commentSummarys = Lists.newArrayListWithCapacity(dmComments.size());

		for (DMComment dmComment : dmComments) {
			CommentSummary commentSummary = JsonUtils.create(CommentSummary.class);
			commentSummary.setCommentId(dmComment.getId());
			commentSummary.setCreator(getContributor(dmComment.getCreator()));
			commentSummary.setCreationDate(dateToString(dmComment.getCreationDate()));
			commentSummary.setText(dmComment.getText());
			commentSummary.setCreatorId(dmComment.getCreator().getId());
			commentSummary.setType(dmComment.getType().name());
			commentSummary.setPublishState(dmComment.getPublishState().name());
			commentSummary.setMarkedRead(dmComment.isRead());
			commentSummary.setWhyNotAllowedToRedact(dmComment.getWhyNotAllowedToRedact());

			commentSummarys.add(commentSummary);
		}
		return commentSummarys;
	}

	/**
	 * Copies one file version. File type, change type and version type are sent as names, and the
	 * file source is mapped onto Source by constant name, so a name that Source lacks makes
	 * valueOf throw IllegalArgumentException. Each of these enum getters must return non-null. A
	 * null version yields an empty bean.
	 */
	private static Version getVersion(DMVersion dmVersion) {
		Version version = JsonUtils.create(Version.class);

		if (dmVersion != null) {
			version.setId(dmVersion.getId());
			version.setComment(dmVersion.getComment());
			version.setDate(dateToString(dmVersion.getDate()));
			version.setLocalPath(dmVersion.getLocalFilePath());
			version.setName(dmVersion.getName());
			version.setFileType(dmVersion.getFileType().name());
			version.setChangeType(dmVersion.getChangeType().name());
			version.setTitle(dmVersion.getTitle());
			version.setNumPages(dmVersion.getNumPages());
			version.setVersionType(dmVersion.getVersionType().name());
			version.setMd5(dmVersion.getContentMd5());
			version.setScmVersionName(dmVersion.getScmVersion());
			version.setPath(dmVersion.getPath());
			version.setSource(Source.valueOf(dmVersion.getFileSource().name()));
			version.setAuthor(dmVersion.getAuthor());
		}
		return version;
	}

	/**
	 * Eager and order-preserving. The list must be non-null. It is used for both the versions and
	 * the upstream versions of a review file.
	 */
	private static List<Version> getVersions(List<DMVersion> dmVersions) {
		List<Version> versions = Lists.newArrayListWithCapacity(dmVersions.size());

		for (DMVersion dmVersion : dmVersions) {
			Version version = getVersion(dmVersion);

			versions.add(version);
		}

		return versions;
	}

	public static Locator getLocator(ILocator iLocator) {
		Locator locator = JsonUtils.create(Locator.class);

		if (iLocator == null) {
			locator.setType("Overall");
			return locator;
		}

		locator.setType(iLocator.getType().name());

		switch (iLocator.getType()) {
			case LABEL:
				locator.setLabel(((LabelLocator) iLocator).getLabel());
				break;
			case LINE:
				locator.setLineNumber(((LineLocator) iLocator).getLineNumber());
				break;
			// Coordinate locators carry page, x, y and pin number together. Each read casts to
			// CoordinateLocator, so the object must be of that class whenever its type is
			// COORDINATE.
			case COORDINATE:
				locator.setPage(((CoordinateLocator) iLocator).getPage());
				locator.setX(((CoordinateLocator) iLocator).getX());
				locator.setY(((CoordinateLocator) iLocator).getY());
				locator.setPinNumber(((CoordinateLocator) iLocator).getPinNumber());
				break;
			default:
				break;
		}

		return locator;
	}

	/**
	 * Pairs each version id with the locator for that version, so a conversation can be placed in
	 * any version of the file. The output follows the map's iteration order, and the map must be
	 * non-null. Null locator values come out with type Overall.
	 */
	private static List<LocatorByVersion> getLocatorByVersions(Map<Integer, ILocator> locators) {
		List<LocatorByVersion> locatorByVersions = Lists.newArrayListWithCapacity(locators.size());

		for (Map.Entry<Integer, ILocator> locatorsEntry : locators.entrySet()) {
			Integer key = locatorsEntry.getKey();
			ILocator iLocator = locatorsEntry.getValue();

			Locator locator = getLocator(iLocator);
			LocatorByVersion locatorByVersion = JsonUtils.create(LocatorByVersion.class);
			locatorByVersion.setVersionId(key);
			locatorByVersion.setLocator(locator);

			locatorByVersions.add(locatorByVersion);
		}

		return locatorByVersions;
	}

	/**
	 * Assembles a whole thread: comments, defects, the user thread state as a name, origin version
	 * and MD5, the origin locator and the locator in each version. A null conversation yields an
	 * empty bean. For a real one, the comment and defect lists, the locator map and the thread
	 * state must be non-null.
	 */
	private static Conversation getConversation(DMConversation dmConversation) {
		Conversation conversation = JsonUtils.create(Conversation.class);

		if (dmConversation != null) {
			conversation.setConversationId(dmConversation.getConversationId());
			conversation.setComments(getCommentSummarys(dmConversation.getComments()));
			conversation.setDefects(getDefectSummarys(dmConversation.getDefects()));
			conversation.setUserThreadState(dmConversation.getUserThreadState().name());
			conversation.setWhyNotAllowedToAccept(dmConversation.getWhyNotAllowedToAccept());
			conversation.setOriginVersionContentMD5(dmConversation.getOriginVersionContentMD5());
			conversation.setOriginVersionId(dmConversation.getOriginVersionId());
			conversation.setOriginLocator(getLocator(dmConversation.getOriginLocator()));
			conversation.setLocators(getLocatorByVersions(dmConversation.getLocators()));
		}

		return conversation;
	}

	/**
	 * Eager and order-preserving. The list must be non-null, and null elements become empty beans.
	 */
	private static List<Conversation> getConversations(List<DMConversation> dmConversations) {
		List<Conversation> conversations = Lists.newArrayListWithCapacity(dmConversations.size());

		for (DMConversation dmConversation : dmConversations) {
			Conversation conversation = getConversation(dmConversation);

			conversations.add(conversation);
		}

		return conversations;
	}


	/**
	 * Unlike its siblings, this method has no null guard, so the general info must be non-null;
	 * getReviewSummary passes it straight in. The template and group are nested through their own
	 * converters, so a missing group yields null while a missing template yields an empty bean.
	 * Both dates pass through dateToString, so a null completion date becomes an empty string.
	 */
	private static ReviewGeneralInfo getReviewGeneralInfo(DMReviewGeneralInfo dmReviewGeneralInfo) {
		ReviewGeneralInfo reviewGeneralInfo = JsonUtils.create(ReviewGeneralInfo.class);

		reviewGeneralInfo.setTitle(dmReviewGeneralInfo.getTitle());
		reviewGeneralInfo.setReviewTemplate(getReviewTemplate(dmReviewGeneralInfo.getTemplate()));
		reviewGeneralInfo.setGroup(getGroupDescription(dmReviewGeneralInfo.getGroup()));
		reviewGeneralInfo.setCreationDate(dateToString(dmReviewGeneralInfo.getCreationDate()));
		reviewGeneralInfo.setCompletionDate(dateToString(dmReviewGeneralInfo.getCompletionDate()));
		reviewGeneralInfo.setRejectReason(dmReviewGeneralInfo.getRejectReason());
		reviewGeneralInfo.setReviewAccess(dmReviewGeneralInfo.getReviewAccess().name());
		reviewGeneralInfo.setWhyNotAllowedToCancel(dmReviewGeneralInfo.getWhyNotAllowedToCancel());
		reviewGeneralInfo.setWhyNotAllowedToReopen(dmReviewGeneralInfo.getWhyNotAllowedToReopen());
		reviewGeneralInfo.setWhyNotAllowedToArchive(dmReviewGeneralInfo.getWhyNotAllowedToArchive());
		// The JSON modify reason comes from the general-info check, and the review-wide reason
		// goes to its own field on the next statement.
		reviewGeneralInfo.setWhyNotAllowedToModify(dmReviewGeneralInfo.getWhyNotAllowedToModifyGeneralInfo());
		reviewGeneralInfo.setWhyNotAllowedToModifyReview(dmReviewGeneralInfo.getWhyNotAllowedToModifyReview());
		// The checklist reason is taken from the ignore-completed variant, and the checklist item
		// reason from the plain checklist getter, so these two JSON fields are not named after
		// their sources.
		reviewGeneralInfo.setWhyNotAllowedToModifyChecklist(dmReviewGeneralInfo.getWhyNotAllowedToModifyChecklistIgnoreCompleted());
		reviewGeneralInfo.setWhyNotAllowedToModifyChecklistItem(dmReviewGeneralInfo.getWhyNotAllowedToModifyChecklist());
		reviewGeneralInfo.setWhyNotAllowedToModifyParticipants(dmReviewGeneralInfo.getWhyNotAllowedToModifyParticipants());
		reviewGeneralInfo.setWhyNotAllowedToAddReviewPoolParticipant(dmReviewGeneralInfo.getWhyNotAllowedToAddReviewPoolParticipant());
		reviewGeneralInfo.setWhyNotAllowedToReject(dmReviewGeneralInfo.getWhyNotAllowedToReject());
		reviewGeneralInfo.setCustomFieldValue(getCustomFieldSettingsTargets(dmReviewGeneralInfo.getCustomFieldValues()));
		reviewGeneralInfo.setIsAllowedArchiveReviewInAnyPhase(dmReviewGeneralInfo.getIsAllowedArchiveReviewInAnyPhase());

		return reviewGeneralInfo;
	}


	/**
	 * Combines the user as a contributor, the pool group (null when absent, through
	 * getGroupDescription), the role and the custom field values. The assignment state and
	 * signature status are sent as names, so both must be non-null. A null participant yields an
	 * empty bean.
	 */
	private static ReviewParticipant getReviewParticipant(DMReviewParticipant dmReviewParticipant) {
		ReviewParticipant reviewParticipant = JsonUtils.create(ReviewParticipant.class);

		if (dmReviewParticipant != null) {
			reviewParticipant.setUser(getContributor(dmReviewParticipant.getUser()));
			reviewParticipant.setPoolGroup(getGroupDescription(dmReviewParticipant.getPoolGroup()));
			reviewParticipant.setRole(getRoleSettings(dmReviewParticipant.getRole()));
			reviewParticipant.setAssignmentState(dmReviewParticipant.getState().name());
			reviewParticipant.setDisplayName(dmReviewParticipant.getDisplayName());
			reviewParticipant.setSignatureStatus(dmReviewParticipant.getSignatureStatus().name());
			reviewParticipant.setCustomFieldValue(getCustomFieldSettingsTargets(dmReviewParticipant.getCustomFieldValues()));
			reviewParticipant.setWhyNotAllowedToAccess(dmReviewParticipant.getWhyNotAllowedToAccess());
			reviewParticipant.setWhyNotAllowedToChangeRole(dmReviewParticipant.getWhyNotAllowedToChangeRole());
			reviewParticipant.setWhyNotAllowedToPoke(dmReviewParticipant.getWhyNotAllowedToPoke());
			reviewParticipant.setWhyNotAllowedToRemove(dmReviewParticipant.getWhyNotAllowedToRemove());
			reviewParticipant.setWhyNotAllowedToTake(dmReviewParticipant.getWhyNotAllowedToTake());
		}
		return reviewParticipant;
	}

	/**
	 * The source is a HashSet, so participants come out in unspecified order. The set must be
	 * non-null.
	 */
	private static List<ReviewParticipant> getReviewParticipants(HashSet<DMReviewParticipant> dmReviewParticipants) {
		List<ReviewParticipant> reviewParticipants = Lists.newArrayListWithCapacity(dmReviewParticipants.size());

		for (DMReviewParticipant dmReviewParticipant : dmReviewParticipants) {
			ReviewParticipant reviewParticipant = getReviewParticipant(dmReviewParticipant);

			reviewParticipants.add(reviewParticipant);
		}

		return reviewParticipants;
	}

	/**
	 * Stream-based and order-preserving; it collects into a new list. Only id, title and the
	 * enabled flag are copied. Neither the list nor its elements may be null.
	 */
	private static List<TemplateChecklist> getTemplateChecklists(List<? extends ITemplateChecklist> templateChecklists) {
		return templateChecklists.stream().map(checklist -> {
			final TemplateChecklist reviewChecklist = JsonUtils.create(TemplateChecklist.class);
			reviewChecklist.setId(checklist.getId());
			reviewChecklist.setTitle(checklist.getTitle());
			reviewChecklist.setEnabled(checklist.isEnabled());
			return reviewChecklist;
		}).collect(Collectors.toList());
	}

	/**
	 * Each review checklist carries its items through getReviewChecklistItems and its custom field
	 * definitions through getCustomFieldSettings, so the whole checklist structure is rebuilt on
	 * every call. The list, its elements and both nested lists must be non-null.
	 */
	private static List<ReviewChecklist> getReviewChecklists(List<? extends IReviewChecklist> reviewChecklists) {

		return reviewChecklists.stream().map(checklist -> {
			final ReviewChecklist reviewChecklist = JsonUtils.create(ReviewChecklist.class);
			reviewChecklist.setId(checklist.getId());
			reviewChecklist.setTitle(checklist.getTitle());
			reviewChecklist.setMandatory(checklist.isMandatory());
			reviewChecklist.setChecklistItems(getReviewChecklistItems(checklist.getChecklistItems()));
			reviewChecklist.setChecklistCustomFields(getCustomFieldSettings(checklist.getChecklistCustomFields()));

			return reviewChecklist;
		}).collect(Collectors.toList());
	}

	/**
	 * Places a defect in the log: its summary, the file version id and path, and both its current
	 * and origin locators. Each locator reports type Overall when missing. A null entry yields an
	 * empty bean.
	 */
	private static DefectLogEntry getDefectLogEntry(DMDefectLogEntry dmDefectLogEntry) {
		DefectLogEntry defectLogEntry = JsonUtils.create(DefectLogEntry.class);

		if (dmDefectLogEntry != null) {
			defectLogEntry.setDefectSummary(getDefectSummary(dmDefectLogEntry.getDefect()));
			defectLogEntry.setFileVersionId(dmDefectLogEntry.getFileVersionId());
			defectLogEntry.setFilePath(dmDefectLogEntry.getFilePath());
			defectLogEntry.setLocator(getLocator(dmDefectLogEntry.getLocator()));
			defectLogEntry.setOriginLocator(getLocator(dmDefectLogEntry.getOrigin()));
			defectLogEntry.setOriginalFileVersionId(dmDefectLogEntry.getOriginFileVersionId());

		}

		return defectLogEntry;
	}

	/**
	 * The item name is sent as title, and the review id is read through the item's review summary,
	 * which must be non-null. A present user becomes a minimal UserInfo holding only id and
	 * display name, without going through getUserInfo or its engine lookup. With no user, the
	 * field stays unset. The status is sent as checked.
	 */
	private static ReviewChecklistItem getReviewChecklistItem(IChecklistItem checklistItem) {
		ReviewChecklistItem reviewChecklistItem = JsonUtils.create(ReviewChecklistItem.class);

		if (checklistItem != null) {
			reviewChecklistItem.setId(checklistItem.getId());
			reviewChecklistItem.setTitle(checklistItem.getName());
			reviewChecklistItem.setReviewId(checklistItem.getReviewSummary().getReviewId());

			IContributor user = checklistItem.getUser();
			if (user != null) {
				UserInfo userInfo = JsonUtils.create(UserInfo.class);
				userInfo.setId(user.getId());
				userInfo.setFullName(user.getDisplayName());
				reviewChecklistItem.setUserInfo(userInfo);
			}

			reviewChecklistItem.setChecked(checklistItem.getStatus());
			reviewChecklistItem.setDateModified(dateToString(checklistItem.getTimestamp()));
			reviewChecklistItem.setCustomFieldValue(getCustomFieldSettingsTargets(checklistItem.getCustomFieldValues()));
		}

		return reviewChecklistItem;
	}

	/**
	 * The type goes through two enum conversions. The raw type value is first parsed into
	 * RemoteSystemType, then mapped by constant name onto ReviewRemoteSystemType. A value unknown
	 * to either enum makes valueOf throw IllegalArgumentException. A null system yields an empty
	 * bean.
	 */
	private static ReviewRemoteSystem getReviewRemoteSystem(IRemoteSystem dmRemoteSystem) {
		final ReviewRemoteSystem remoteSystem = JsonUtils.create(ReviewRemoteSystem.class);

		if (dmRemoteSystem != null) {
			remoteSystem.setId(dmRemoteSystem.getId());
			remoteSystem.setTitle(dmRemoteSystem.getTitle());
			RemoteSystemType remoteSystemType = RemoteSystemType.valueOf(dmRemoteSystem.getType());
			remoteSystem.setType(ReviewRemoteSystemType.valueOf(remoteSystemType.name()));
		}

		return remoteSystem;
	}

	/**
	 * The review id is read through the item's review summary, which must be non-null. The remote
	 * system is nested through getReviewRemoteSystem, and status and URL pass through unchanged.
	 */
	private static ReviewRemoteSystemItem getReviewRemoteSystemItem(DMRemoteSystemItem dmRemoteSystemItem) {
		final ReviewRemoteSystemItem remoteSystemItem = JsonUtils.create(ReviewRemoteSystemItem.class);

		if (dmRemoteSystemItem != null) {
			remoteSystemItem.setId(dmRemoteSystemItem.getId());
			remoteSystemItem.setTitle(dmRemoteSystemItem.getTitle());
			remoteSystemItem.setReviewId(dmRemoteSystemItem.getReviewSummary().getReviewId());
			remoteSystemItem.setRemoteSystem(getReviewRemoteSystem(dmRemoteSystemItem.getRemoteSystem()));
			remoteSystemItem.setStatus(dmRemoteSystemItem.getStatus());
			remoteSystemItem.setUrl(dmRemoteSystemItem.getUrl());
		}

		return remoteSystemItem;
	}

	/**
	 * Eager and order-preserving. The list must be non-null, and null items become empty beans.
	 */
	private static List<ReviewChecklistItem> getReviewChecklistItems(List<? extends IChecklistItem> checklistItems) {
		List<ReviewChecklistItem> reviewChecklistItems = Lists.newArrayListWithCapacity(checklistItems.size());

		for (IChecklistItem checklistItem : checklistItems) {
			ReviewChecklistItem reviewChecklistItem = getReviewChecklistItem(checklistItem);

			reviewChecklistItems.add(reviewChecklistItem);
		}

		return reviewChecklistItems;
	}

	/**
	 * Eager and order-preserving. The list must be non-null, and null items become empty beans.
	 */
	private static List<ReviewRemoteSystemItem> getReviewRemoteSystemItems(List<DMRemoteSystemItem> dMRemoteSystemItems) {
		List<ReviewRemoteSystemItem> remoteSystemItems = Lists.newArrayListWithCapacity(dMRemoteSystemItems.size());

		for (DMRemoteSystemItem dmRemoteSystemItem : dMRemoteSystemItems) {
			ReviewRemoteSystemItem remoteSystemItem = getReviewRemoteSystemItem(dmRemoteSystemItem);

			remoteSystemItems.add(remoteSystemItem);
		}

		return remoteSystemItems;
	}

	/**
	 * Eager and order-preserving. The list must be non-null, and null entries become empty beans.
	 */
	private static List<DefectLogEntry> getDefectLogEntrys(List<DMDefectLogEntry> dmDefectLogEntrys) {
		List<DefectLogEntry> defectLogEntrys = Lists.newArrayListWithCapacity(dmDefectLogEntrys.size());

		for (DMDefectLogEntry dmDefectLogEntry : dmDefectLogEntrys) {
			DefectLogEntry defectLogEntry = getDefectLogEntry(dmDefectLogEntry);

			defectLogEntrys.add(defectLogEntry);
		}

		return defectLogEntrys;
	}

	/**
	 * Flattens a map from participant id to thread state into beans, with each state sent as its
	 * enum name. The output follows HashMap iteration order, which is unspecified. No state value
	 * may be null.
	 */
	private static List<ParticipantState> getParticipantStates(HashMap<Integer, UserThreadState> states) {
		List<ParticipantState> participantStates = Lists.newArrayListWithCapacity(states.size());

		for (Map.Entry<Integer, UserThreadState> statesEntry : states.entrySet()) {
			Integer key = statesEntry.getKey();
			UserThreadState userThreadState = statesEntry.getValue();

			ParticipantState participantState = JsonUtils.create(ParticipantState.class);
			participantState.setReviewParticipantId(key);
			participantState.setState(userThreadState.name());

			participantStates.add(participantState);
		}

		return participantStates;
	}

	/**
	 * Lighter than getConversation. It carries the first entry id, current and origin locators,
	 * origin version, the unread and user-comment flags, the overall state and the per-participant
	 * states, but no comment or defect bodies. The state and the states map must be non-null. A
	 * null summary yields an empty bean.
	 */
	private static ConversationSummary getConversationSummary(DMConversationSummary dmConversationSummary) {
		ConversationSummary conversationSummary = JsonUtils.create(ConversationSummary.class);

		if (dmConversationSummary != null) {
			conversationSummary.setContainsUserComment(dmConversationSummary.containsUserComment());
			conversationSummary.setFirstEntryId(dmConversationSummary.getFirstEntryId());
			conversationSummary.setLocator(getLocator(dmConversationSummary.getLocator()));
			conversationSummary.setOriginLocator(getLocator(dmConversationSummary.getOriginLocator()));
			conversationSummary.setOriginVersionId(dmConversationSummary.getOriginVersionId());
			conversationSummary.setUnread(dmConversationSummary.isUnread());
			conversationSummary.setState(dmConversationSummary.getState().name());
			conversationSummary.setParticipantStates(getParticipantStates(dmConversationSummary.getStates()));

		}

		return conversationSummary;
	}

	/**
	 * Eager and order-preserving. The list must be non-null.
	 */
	private static List<ConversationSummary> getConversationSummarys(List<DMConversationSummary> dmConversationSummarys) {
		List<ConversationSummary> conversationSummarys = Lists.newArrayListWithCapacity(dmConversationSummarys.size());

		for (DMConversationSummary dmConversationSummary : dmConversationSummarys) {
			ConversationSummary conversationSummary = getConversationSummary(dmConversationSummary);

			conversationSummarys.add(conversationSummary);
		}

		return conversationSummarys;
	}

	/**
	 * Unlike getClientFile, this method treats the local file as optional and sets its path only
	 * when present. Change type and file source go out as names. Line counts and the rework count
	 * pass through unchanged, and the file's conversation summaries are nested. A null file yields
	 * an empty bean.
	 */
	private static ReviewSummaryFile getReviewSummaryFile(DMReviewSummaryFile dmReviewSummaryFile) {
		ReviewSummaryFile reviewSummaryFile = JsonUtils.create(ReviewSummaryFile.class);

		if (dmReviewSummaryFile != null) {
			reviewSummaryFile.setLatestVersionId(dmReviewSummaryFile.getLatestVersionId());
			reviewSummaryFile.setPath(dmReviewSummaryFile.getPath());
			if (dmReviewSummaryFile.getLocalFile() != null)
				reviewSummaryFile.setLocalFilePath(dmReviewSummaryFile.getLocalFile().getPath());
			reviewSummaryFile.setChangeType(dmReviewSummaryFile.getChangeType().name());
			reviewSummaryFile.setFileSource(dmReviewSummaryFile.getFileSource().name());
			reviewSummaryFile.setAnnotation(dmReviewSummaryFile.getAnnotation());
			reviewSummaryFile.setLinesAdded(dmReviewSummaryFile.getLinesAdded());
			reviewSummaryFile.setLinesModified(dmReviewSummaryFile.getLinesModified());
			reviewSummaryFile.setLinesDeleted(dmReviewSummaryFile.getLinesDeleted());
			reviewSummaryFile.setStatusText(dmReviewSummaryFile.getStatusText());
			reviewSummaryFile.setNumReworks(dmReviewSummaryFile.getNumReworks());
			reviewSummaryFile.setConversationSummarys(getConversationSummarys(dmReviewSummaryFile.getConversations()));

		}

		return reviewSummaryFile;
	}

	/**
	 * Eager and order-preserving. The list must be non-null.
	 */
	private static List<ReviewSummaryFile> getReviewSummaryFiles(List<DMReviewSummaryFile> dmDMReviewSummaryFiles) {
		List<ReviewSummaryFile> reviewSummaryFiles = Lists.newArrayListWithCapacity(dmDMReviewSummaryFiles.size());

		for (DMReviewSummaryFile dmReviewSummaryFile : dmDMReviewSummaryFiles) {
			ReviewSummaryFile reviewSummaryFile = getReviewSummaryFile(dmReviewSummaryFile);

			reviewSummaryFiles.add(reviewSummaryFile);
		}

		return reviewSummaryFiles;
	}

	/**
	 * Copied field for field. The date is assigned directly, without dateToString, so it keeps
	 * whatever form the data model supplies. A null change yields an empty bean.
	 */
	private static ReviewSummaryChange getReviewSummaryChange(IReviewSummaryChange dmReviewSummaryChange) {
		ReviewSummaryChange reviewSummaryChange = JsonUtils.create(ReviewSummaryChange.class);

		if (dmReviewSummaryChange != null) {
			reviewSummaryChange.setId(dmReviewSummaryChange.getId());
			reviewSummaryChange.setAuthor(dmReviewSummaryChange.getAuthor());
			reviewSummaryChange.setHash(dmReviewSummaryChange.getHash());
			reviewSummaryChange.setDate(dmReviewSummaryChange.getDate());
			reviewSummaryChange.setComment(dmReviewSummaryChange.getComment());
			reviewSummaryChange.setStatus(dmReviewSummaryChange.getStatus());
			reviewSummaryChange.setVisible(dmReviewSummaryChange.isVisible());

		}

		return reviewSummaryChange;
	}

	/**
	 * Eager and order-preserving. The list must be non-null.
	 */
	private static List<ReviewSummaryChange> getReviewSummaryChanges(List<IReviewSummaryChange> dmDMReviewSummaryChanges) {
		List<ReviewSummaryChange> reviewSummaryChanges = Lists.newArrayListWithCapacity(dmDMReviewSummaryChanges.size());

		for (IReviewSummaryChange dmReviewSummaryChange : dmDMReviewSummaryChanges) {
			ReviewSummaryChange reviewSummaryChange = getReviewSummaryChange(dmReviewSummaryChange);

			reviewSummaryChanges.add(reviewSummaryChange);
		}

		return reviewSummaryChanges;
	}

	/**
	 * Builds a changelist without its id. getReviewSummaryChangelists stamps the map key on
	 * afterwards, while the consolidated changelist in getScmMaterials gets no id. The date goes
	 * through dateToString, and the changes and files lists must be non-null. A null input yields
	 * an empty bean.
	 */
	private static ReviewSummaryChangelist getReviewSummaryChangelist(DMReviewSummaryChangelist dmReviewSummaryChangelist) {
		ReviewSummaryChangelist reviewSummaryChangelist = JsonUtils.create(ReviewSummaryChangelist.class);

		if (dmReviewSummaryChangelist != null) {
			reviewSummaryChangelist.setScmId(dmReviewSummaryChangelist.getScmId());
			reviewSummaryChangelist.setAuthors(dmReviewSummaryChangelist.getAuthors());
			reviewSummaryChangelist.setName(dmReviewSummaryChangelist.getName());
			reviewSummaryChangelist.setDescription(dmReviewSummaryChangelist.getDescription());
			reviewSummaryChangelist.setDate(dateToString(dmReviewSummaryChangelist.getDate()));
			reviewSummaryChangelist.setChanges(getReviewSummaryChanges(dmReviewSummaryChangelist.getChanges()));
			reviewSummaryChangelist.setReviewSummaryFiles(getReviewSummaryFiles(dmReviewSummaryChangelist.getFiles()));

		}

		return reviewSummaryChangelist;

	}

	/**
	 * The map key becomes the changelist id: an entry 7 mapped to a changelist yields a bean whose
	 * changlistId is 7. The output follows HashMap iteration order, which is unspecified.
	 */
	private static List<ReviewSummaryChangelist> getReviewSummaryChangelists(HashMap<Integer, DMReviewSummaryChangelist> dmReviewSummaryChangelists) {
		List<ReviewSummaryChangelist> reviewSummaryChangelists = Lists.newArrayListWithCapacity(dmReviewSummaryChangelists.size());

		for (final Map.Entry<Integer, DMReviewSummaryChangelist> dmReviewSummaryChangelistsEntry : dmReviewSummaryChangelists.entrySet()) {
			Integer key = dmReviewSummaryChangelistsEntry.getKey();
			DMReviewSummaryChangelist dmReviewSummaryChangelist = dmReviewSummaryChangelistsEntry.getValue();

			ReviewSummaryChangelist reviewSummaryChangelist = getReviewSummaryChangelist(dmReviewSummaryChangelist);
			// This must follow the conversion, because getReviewSummaryChangelist never sets the
			// id.
			reviewSummaryChangelist.setChanglistId(key);

			reviewSummaryChangelists.add(reviewSummaryChangelist);
		}

		return reviewSummaryChangelists;
	}

	/**
	 * There is no null guard, so the SCM must be non-null. Only the token and display name are
	 * exposed.
	 */
	private static Scm getSCM(DMScm dmScm) {
		Scm scm = JsonUtils.create(Scm.class);

		scm.setToken(dmScm.getToken());
		scm.setDisplayName(dmScm.getDisplayName());

		return scm;
	}

	/**
	 * Bundles one SCM's materials: its changelists from the id-keyed map, the consolidated
	 * changelist ids copied into a new list, and the consolidated changelist itself. The default
	 * consolidation method goes out as its name and must be non-null. A null input yields an empty
	 * bean.
	 */
	private static ScmMaterials getScmMaterials(DMScmMaterials dmMaterials) {
		ScmMaterials scmMaterials = JsonUtils.create(ScmMaterials.class);

		if (dmMaterials != null) {
			scmMaterials.setId(dmMaterials.getId());
			scmMaterials.setToken(dmMaterials.getToken());
			scmMaterials.setDisplayName(dmMaterials.getDisplayName());
			scmMaterials.setDefaultConsolidationMethod(dmMaterials.getDefaultConsolidationMethod().name());
			scmMaterials.setReviewSummaryChangelists(getReviewSummaryChangelists(dmMaterials.getChangelistsMap()));
			scmMaterials.setConsolidatedChangelistIds(new ArrayList<Integer>(dmMaterials.getConsolidatedChangelistIds()));
			// If the consolidated changelist is null, getReviewSummaryChangelist returns an empty
			// bean instead. In either case this changelist carries no changelist id.
			scmMaterials.setConsolidatedChangelist(getReviewSummaryChangelist(dmMaterials.getconsolidatedChangelist()));
		}

		return scmMaterials;
	}

	/**
	 * Eager and order-preserving. The list must be non-null, and null elements become empty beans.
	 */
	private static List<ScmMaterials> getListOfScmMaterials(List<DMScmMaterials> listOfdmMaterials) {
		List<ScmMaterials> listOfScmMaterials = Lists.newArrayListWithCapacity(listOfdmMaterials.size());

		for (DMScmMaterials dmScmMaterials : listOfdmMaterials) {
			ScmMaterials scmMaterials = getScmMaterials(dmScmMaterials);

			listOfScmMaterials.add(scmMaterials);
		}

		return listOfScmMaterials;
	}

	/**
	 * Re-keys a map keyed by activity type using each enum constant's name, so it serializes as a
	 * plain string map. Values pass through unchanged, and the map must be non-null.
	 */
	private static Map<String, String> getJsonMap(HashMap<ActivityType, String> maps) {
		Map<String, String> jsonMap = new HashMap<String, String>();

		for (Map.Entry<ActivityType, String> entry : maps.entrySet()) {

			jsonMap.put(entry.getKey().name(), entry.getValue());
		}

		return jsonMap;
	}


	/**
	 * Converts the moving-on state: the explanation, the phase through fromPhase (null when
	 * absent), the wait and finish reasons per activity type as string maps, author role data and
	 * signature needs. The signature status and both reason maps must be non-null. A null input
	 * yields an empty bean.
	 */
	private static ReviewMovingOn getReviewMovingOn(DMReviewMovingOn dmReviewMovingOn) {
		ReviewMovingOn reviewMovingOn = JsonUtils.create(ReviewMovingOn.class);

		if (dmReviewMovingOn != null) {
			reviewMovingOn.setExplanation(dmReviewMovingOn.getExplanation());
			reviewMovingOn.setPhase(fromPhase(dmReviewMovingOn.getPhase()));
			reviewMovingOn.setWhyNotAllowedToWait(getJsonMap(dmReviewMovingOn.getWhyNotAllowedToWait()));
			reviewMovingOn.setWhyNotAllowedToFinish(getJsonMap(dmReviewMovingOn.getWhyNotAllowedToFinish()));
			reviewMovingOn.setWhyNotAllowedToAnnotate(dmReviewMovingOn.getWhyNotAllowedToAnnotate());
			reviewMovingOn.setAuthorRole(dmReviewMovingOn.isAuthorRole());
			reviewMovingOn.setAuthorRoleName(dmReviewMovingOn.getAuthorRoleName());
			reviewMovingOn.setSignatureStatus(dmReviewMovingOn.getSignatureStatus().name());
			reviewMovingOn.setNeedsSignatures(dmReviewMovingOn.isNeedsSignatures());
		}

		return reviewMovingOn;
	}

	/**
	 * Each path-to-version-id entry becomes a ReviewVersion with the key as localPath and the
	 * value as id. For example, {src/A.java=12} yields one version with localPath src/A.java and
	 * id 12. The output follows HashMap iteration order.
	 */
	private static List<ReviewVersion> getReviewPathVersionIds(HashMap<String, Integer> reviewPathVersionIds) {
		List<ReviewVersion> listOfReviewVersion = Lists.newArrayListWithCapacity(reviewPathVersionIds.size());

		for (Map.Entry<String, Integer> reviewPathVersionIdsEntry : reviewPathVersionIds.entrySet()) {
			String key = reviewPathVersionIdsEntry.getKey();

			ReviewVersion reviewVersion = JsonUtils.create(ReviewVersion.class);
			reviewVersion.setLocalPath(key);

			reviewVersion.setId(reviewPathVersionIdsEntry.getValue());

			listOfReviewVersion.add(reviewVersion);
		}

		return listOfReviewVersion;
	}

	/**
	 * Public entry point for one file in a review. It assembles the overall conversation, the
	 * contributors (null when the source list is null), the file's conversations, versions,
	 * upstream versions, automatic links and defect custom fields, then the SCM and the default
	 * version ids. The default version, the default previous version and the SCM must all be
	 * non-null. A null input yields an empty bean.
	 */
	public static ReviewFile getReviewFile(DMReviewFile dmReviewFile) {
		ReviewFile reviewFile = JsonUtils.create(ReviewFile.class);

		if (dmReviewFile != null) {

			reviewFile.setReviewId(dmReviewFile.getReviewId());
			reviewFile.setOverallConversation(getConversation(dmReviewFile.getDMOverallConversation()));
			reviewFile.setWhyNotAllowedToCreateComment(dmReviewFile.getWhyNotAllowedToCreateComment());
			reviewFile.setWhyNotAllowedToCreateDefect(dmReviewFile.getWhyNotAllowedToCreateDefect());
			reviewFile.setContributors(getContributors(dmReviewFile.getDMContributors()));
			reviewFile.setAllowsNewConversations(dmReviewFile.allowsNewConversations());
			reviewFile.setName(dmReviewFile.getName());
			reviewFile.setConversations(getConversations(dmReviewFile.getConversations()));
			reviewFile.setReviewPathVersionIds(getReviewPathVersionIds(dmReviewFile.getReviewPathVersionIds()));
			reviewFile.setVersions(getVersions(dmReviewFile.getVersions()));
			reviewFile.setUpstreamVersions(getVersions(dmReviewFile.getUpstreamVersions()));
			reviewFile.setAutomaticLinks(getAutomaticLinks(dmReviewFile.getAutomaticLinks()));
			reviewFile.setDefaultPrevVersionId(dmReviewFile.getDefaultPrevVersion().getId());
			reviewFile.setDefectCustomFields(getCustomFieldSettings(dmReviewFile.getDefectCustomFields()));
			reviewFile.setScm(getSCM(dmReviewFile.getDMScm()));
			reviewFile.setChangeType(dmReviewFile.getChangeType().name());
			reviewFile.setDefaultVersionId(dmReviewFile.getDefaultVersion().getId());
			reviewFile.setRefreshInterval(dmReviewFile.getRefreshInterval());
			reviewFile.setWhyNotAllowedToMarkRead(dmReviewFile.getWhyNotAllowedToMarkRead());
			reviewFile.setWhyNotAllowedToUploadContent(dmReviewFile.getWhyNotAllowedToUploadContent());
		}

		return reviewFile;
	}


	/**
	 * Public entry point for a whole review. clientBuild decides which of the two gated fields are
	 * filled. Below 11100, neither remote system items nor the open-defects flag is set. From
	 * 11100 to 11299, only remote system items are set. From 11300 upward, both are set. For a
	 * non-null summary every other field is filled, and its general info must be non-null because
	 * getReviewGeneralInfo has no guard.
	 */
	public static ReviewSummary getReviewSummary(DMReviewSummary dmReviewSummary, int clientBuild) {
		ReviewSummary reviewSummary = JsonUtils.create(ReviewSummary.class);

		if (dmReviewSummary != null) {

			reviewSummary.setReviewId(dmReviewSummary.getReviewId());
			reviewSummary.setOverallConversation(getConversation(dmReviewSummary.getOverallConversation()));
			reviewSummary.setContributors(getContributors(dmReviewSummary.getDMContributors()));
			reviewSummary.setWhyNotAllowedToCreateComment(dmReviewSummary.getWhyNotAllowedToCreateComment());
			reviewSummary.setWhyNotAllowedToCreateDefect(dmReviewSummary.getWhyNotAllowedToCreateDefect());
			reviewSummary.setAllowsNewConversations(dmReviewSummary.allowsNewConversations());
			reviewSummary.setName(dmReviewSummary.getName());
			reviewSummary.setGeneralInfo(getReviewGeneralInfo(dmReviewSummary.getGeneralInfo()));
			reviewSummary.setReviewParticipants(getReviewParticipants(dmReviewSummary.getParticipants()));
			reviewSummary.setWhyNotAllowedToMarkRead(dmReviewSummary.getWhyNotAllowedToMarkRead());
			reviewSummary.setWhyNotAllowedToUploadContent(dmReviewSummary.getWhyNotAllowedToUploadContent());
			reviewSummary.setCommitTodo(dmReviewSummary.isCommitTodo());
			reviewSummary.setReviewMovingOn(getReviewMovingOn(dmReviewSummary.getMovingOn()));
			reviewSummary.setRefreshInterval(dmReviewSummary.getRefreshInterval());
			reviewSummary.setDefectLogEntrys(getDefectLogEntrys(dmReviewSummary.getDefectLog()));
			reviewSummary.setScmMaterials(getListOfScmMaterials(dmReviewSummary.getMaterials()));
			reviewSummary.setTemplateChecklists(getTemplateChecklists(dmReviewSummary.getTemplateChecklists()));
			reviewSummary.setReviewChecklists(getReviewChecklists(dmReviewSummary.getReviewChecklists()));
			// Both comparisons are inclusive, so a client reporting exactly 11100 receives remote
			// system items.
			if (clientBuild >= 11100) {
				reviewSummary.setRemoteSystemItems(getReviewRemoteSystemItems(dmReviewSummary.getRemoteSystemItems()));
			}
			if (clientBuild >= 11300) {
				reviewSummary.setOpenDefects(dmReviewSummary.hasOpenDefects());
			}

		}

		return reviewSummary;
	}

	/**
	 * Collects the materials map's values into a new list before conversion, so the order follows
	 * the map's iteration order and the keys are dropped; each ScmMaterials still carries its own
	 * id. A null input yields an empty bean, but the materials map itself must be non-null.
	 */
	public static ReviewMaterials getReviewMaterials(DMReviewMaterials dmReviewMaterials) {
		ReviewMaterials reviewMaterials = JsonUtils.create(ReviewMaterials.class);

		if (dmReviewMaterials != null) {

			reviewMaterials.setScmMaterials(getListOfScmMaterials(new ArrayList<>(dmReviewMaterials.getMaterials().values())));

		}

		return reviewMaterials;
	}

	/**
	 * Works in the opposite direction to most of this class: it turns request-side consolidation
	 * methods under string keys into data-model methods by constant name. Null input yields an
	 * immutable empty map. Otherwise Collectors.toMap builds a new map, where a null value throws
	 * NullPointerException and an unknown name makes valueOf throw IllegalArgumentException.
	 */
	public static Map<String, ScmConsolidationMethod> getConsolidationMethods(Map<String, ConsolidationMethod> consolidationMethods) {
		if (consolidationMethods == null) {
			return Collections.emptyMap();
		}

		return consolidationMethods.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey,
						pEntry -> ScmConsolidationMethod.valueOf(pEntry.getValue().name())));
	}


}
