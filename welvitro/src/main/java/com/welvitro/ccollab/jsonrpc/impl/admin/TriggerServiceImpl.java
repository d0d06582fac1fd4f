/*
 * Answers calls from version-control triggers by finding the reviews tied to a review number or a
 * changelist, checking that the triggering user may see them, creating or reusing a review, and
 * rewriting a changelist description to carry a review tag. Each public method builds its response
 * with JsonUtils.create and sets success to true first. The helpers only ever clear that flag and
 * add an error message. findReviewsByChangelist turns the request's SCM name and connection
 * parameters into a changelist proxy, asks the engine for matching reviews, and drops failed or
 * inaccessible ones; findReviews and updateChangelist both rely on it. getReviews serves the
 * single-review lookups for findTFSReviewsById and findSVNReviewsById.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.jsonrpc.impl.common.ScmChangelistProxy;
import com.welvitro.ccollab.jsonrpc.impl.common.ScmClientConfigurationProxy;
import com.welvitro.ccollab.jsonrpc.impl.common.ScmConnectionParametersProxy;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.triggers.request.SVNTriggerReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TFSTriggerReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerCommand;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerCreateReviewRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerFindReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.response.ReviewResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TFSTriggerReviewsByIdResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerBaseResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerCreateReviewResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerReviewsByIdResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerUpdateChangesResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.VersionResponse;
import com.welvitro.collaborator.json.services.admin.TriggerService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.accurev.AccuRevSystem;
import com.welvitro.scm.impl.clearcase.ClearCaseSystem;
import com.welvitro.scm.impl.concurrentvs.CvsSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.mercurial.MercurialSystem;
import com.welvitro.scm.impl.mks.MksSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.scm.impl.rtc.RtcSystem;
import com.welvitro.scm.impl.subversion.SubversionSystem;
import com.welvitro.scm.impl.synergy.SynergySystem;
import com.welvitro.scm.impl.tfs.TfsSystem;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles requests coming from version control triggers.
 *
 * @see TriggerService
 */
public class TriggerServiceImpl extends ServiceImpl implements TriggerService {
	private static final Log log = LogFactory.getLog(TriggerServiceImpl.class);

	@Override
	public TFSTriggerReviewsByIdResponse findTFSReviewsById(TFSTriggerReviewsByIdRequest request) {

		TFSTriggerReviewsByIdResponse response = JsonUtils.create(TFSTriggerReviewsByIdResponse.class);

		// Success starts as true because getReviews only sets it to false, so the final flag shows
		// whether any of its checks failed.
		response.setSuccess(true);

		Review[] reviews = getReviews(request.getReviewId(), request.getUserGuid(), request.getPaths(), response);

		// getReviews returns at most one review, and it returns an empty array only after it has
		// already recorded the failure and its message. In that case completed is never set.
		if (reviews.length > 0) {
			response.setCompleted(reviews[0].getPhase() == Phase.COMPLETED);
		} else {
			response.setSuccess(false);
		}

		return response;
	}

	@Override
	public TriggerReviewsByIdResponse findSVNReviewsById(SVNTriggerReviewsByIdRequest request) {

		TriggerReviewsByIdResponse response = JsonUtils.create(TriggerReviewsByIdResponse.class);

		response.setSuccess(true);

		// The request's changelist id is passed on as the review number to load.
		Review[] reviews = getReviews(request.getChangeListId(), request.getUserGuid(), request.getPaths(), response);

		List<ReviewResponse> reviewList = new LinkedList<ReviewResponse>();

		// There is at most one review here. On failure the list is empty and the error comes from
		// getReviews.
		for (Review review : reviews) {
			ReviewResponse reviewResponse = JsonUtils.create(ReviewResponse.class);

			reviewResponse.setReviewId(review.getId());
			reviewResponse.setCompleted(review.getPhase() == Phase.COMPLETED);

			reviewList.add(reviewResponse);
		}

		response.setReviewList(reviewList);

		return response;
	}

	@Override
	public TriggerReviewsByIdResponse findReviews(TriggerFindReviewsByIdRequest request) {

		TriggerReviewsByIdResponse response = JsonUtils.create(TriggerReviewsByIdResponse.class);
		response.setSuccess(true);

		List<Review> reviews = findReviewsByChangelist(request);
		response.setReviewList(getReviewIdsList(reviews));

		// The file-content payload is added only for the CONTENT_REVIEWED trigger. Other triggers
		// get just the review ids and completion flags.
		if (response.isSuccess() && request.getTrigger() == TriggerCommand.CONTENT_REVIEWED) {
			reviewContentCheck(request, response, reviews);
		}

		return response;
	}

	/**
	 * Finds the newest changelist matching the request's id across all the given reviews, then
	 * returns each file version in it with its content and the previous version's content. If no
	 * review has such a changelist, including when the list is empty, the response comes back
	 * unchanged.
	 */
	public TriggerReviewsByIdResponse reviewContentCheck(TriggerFindReviewsByIdRequest request, TriggerReviewsByIdResponse response, List<Review> reviews) {

		// 1 . find the most recent of all changelists
		Changelist latestChangelist = null;

		for (Review review : reviews) {
			Changelist myMostRecent = review.getMostRecentChangelist(request.getChangeListId());

			// A later date wins only when compareObjects is strictly positive, so on equal dates
			// the first review's changelist is kept. For example, with changelists dated January
			// and March, March's is chosen.
			if (myMostRecent != null &&
					(latestChangelist == null || CompareUtils.compareObjects(myMostRecent.getDate(), latestChangelist.getDate()) > 0)) {
				latestChangelist = myMostRecent;
				Review review1 = review;
			}

		}

		if (latestChangelist == null) {
			return response;
		}

		// 2 collect the changelist versions
		List<VersionResponse> versionList = new LinkedList<VersionResponse>();
		List<Version> versions = latestChangelist.getVersions();

		for (Version version : versions) {
			VersionResponse versionResponse = JsonUtils.create(VersionResponse.class);
			versionResponse.setFilePath(version.getFilePath());
			versionResponse.setDeleted(version.getChangeType() == ChangeType.DELETED);
			versionResponse.setScmVersion(version.getScmVersion());

			// A previous-version object is always attached. For a file with no previous version it
			// simply carries no content.
			VersionResponse previousVersionResponse = JsonUtils.create(VersionResponse.class);
			Version previousVersion = version.getPreviousVersion();

			try {
				// ArrayUtils.toObject turns the byte array into a Byte array for the JSON payload,
				// and a null array stays null.
				versionResponse.setFileContent(ArrayUtils.toObject(version.getContent()));

				if (previousVersion != null)
					previousVersionResponse.setFileContent(ArrayUtils.toObject(previousVersion.getContent()));

			} catch (IOException e) {
				response.setSuccess(false);
				response.setErrorMessage("Could not get content of file '" + version.getFilePath() + "'");
				return response;
			}

			versionResponse.setPreviousVersion(previousVersionResponse);
			versionList.add(versionResponse);

		}

		response.setVersionList(versionList);

		return response;
	}

	/**
	 * Picks the matched review with the latest activity, fills the request's description template
	 * with that review's fields, and merges the result into the changelist description. With no
	 * matching review the response carries no description.
	 */
	public TriggerUpdateChangesResponse updateChangelist(TriggerFindReviewsByIdRequest request) {
		TriggerUpdateChangesResponse response = JsonUtils.create(TriggerUpdateChangesResponse.class);

		List<Review> reviews = findReviewsByChangelist(request);
		// The sort is ascending by last activity, so the last element is the most recently active
		// review. For example, reviews active on days 3, 9 and 5 sort to 3, 5, 9, and the day-9
		// review is picked.
		Collections.sort(reviews, new Comparator<Review>() {
			@Override
			public int compare(Review r1, Review r2) {
				return CompareUtils.compareDates(r1.getLastActivity(), r2.getLastActivity());
			}
		});
		Review review = (Review)WelvitroUtils.getLastObject(reviews);
		if (review == null)
			return response;

		DataModelStringReplacements replacer = new DataModelStringReplacements();
		replacer.setReview(review);

		String changeDescription = updateChangelistDescription(
				request.getChangeDescription(), request.getDescriptionPrefix(),
				replacer.replaceStrings(request.getDescriptionTemplate()));

		response.setDescription(changeDescription);

		return response;
	}

	/**
	 * Creates a review for a trigger, or reuses or reports an existing one. An existing review
	 * counts only when the request has a review id and that review loads. A review in a failed
	 * phase is ignored, so a new one is created in its place.
	 */
	@Override
	public TriggerCreateReviewResponse createReview(TriggerCreateReviewRequest request) {

		TriggerCreateReviewResponse response = JsonUtils.create(TriggerCreateReviewResponse.class);
		response.setSuccess(true);

		Integer reviewId = request.getReviewId();
		Review review = null;
		Review existingReview = getEngine().loadEngineObjectById(Review.class, reviewId);
		User collabUser = getEngine().userByLogin(request.getAuthor());

		if (reviewId != null && existingReview != null) {
			// Access is checked for the user found by the author's login, before any fallback to
			// the system user.
			if (!existingReview.canAccessContent(collabUser)) {
				String productName = Product.current.getProductName();
				response.setSuccess(false);
				response.setErrorMessage("The " + productName + " user which is running this version control trigger is not allowed to access Review #"
						+ existingReview.getId() + ".  Contact your version control server administrator and ask them to configure the trigger with a "
						+ productName + " user that has more permissions (typically a " + productName + " administrator user account).");
				return response;
			}

			Phase phase = existingReview.getPhase();

			if (!phase.isFail()) {
				// If the review exists and is not failed, it is reused only when add-on-match is
				// set. Otherwise the call fails but still records that review as the last one.
				if (!request.isAddOnMatch()) {
					response.setErrorMessage("Not creating a new review for changelist " + request.getChangelistDisplayMessage() + " because the review already exists.");
					response.setSuccess(false);
					ConfigUtils.saveLastReview(existingReview.getId());
					return response;
				} else {
					review = existingReview;
				}
			}
		}

		// When the author's login matches no user, the system user becomes the owner of any new
		// review.
		if (collabUser == null) {
			collabUser = getEngine().userGetSystem();
		}

		if (review == null) {
			// The title is the first line of the review message, cut to at most 128 characters.
			review = getEngine().reviewCreate(collabUser, Strings.getLimitedLengthString(Strings.getFirstLine(request.getReviewMessage()), 128));
			response.setReviewDisplayMessage("Created: " + review.getDisplayText(true));
		}

		// The id is recorded as the last review whether the review was newly created or reused.
		ConfigUtils.saveLastReview(review.getId());
		response.setReviewId(review.getId());

		return response;
	}

	/**
	 * Maps a display name sent by the trigger to the singleton SCM system. Any unknown name yields
	 * null, and a null name throws NullPointerException from the string switch.
	 */
	private IScmSystem getScmSystemByName(String name) {
		IScmSystem system;

		switch (name) {
			case "AccuRev":
				system = AccuRevSystem.INSTANCE;
				break;
			case "ClearCase":
				system = ClearCaseSystem.INSTANCE;
				break;
			case "CVS":
				system = CvsSystem.INSTANCE;
				break;
			case "Git":
				system = GitSystem.INSTANCE;
				break;
			case "Mercurial":
				system = MercurialSystem.INSTANCE;
				break;
			case "PTC Integrity":
				system = MksSystem.INSTANCE;
				break;
			case "Perforce":
				system = PerforceSystem.INSTANCE;
				break;
			case "Rational Team Concert":
				system = RtcSystem.INSTANCE;
				break;
			case "Subversion":
				system = SubversionSystem.INSTANCE;
				break;
			case "Rational Synergy":
				system = SynergySystem.INSTANCE;
				break;
            case "Team Foundation Server":
                system = TfsSystem.INSTANCE;
                break;
			default:
				system = null;
		}

		return system;
	}

	/**
	 * Loads one review by number and checks in order that it exists, that the user with the given
	 * GUID may access it, and that every committed path is present in it. Any failed check sets
	 * success to false, stores a message and returns an empty array. Otherwise it returns a
	 * one-element array.
	 */
	private Review[] getReviews(int reviewId, String userGuid, List<String> paths, TriggerBaseResponse response) {

		Review review = getEngine().loadEngineObjectById(Review.class, reviewId);

		Review[] reviews;

		if (review == null) {
			reviews = new Review[0];
			response.setSuccess(false);
			response.setErrorMessage("There is no review with number " + reviewId);

		} else {

			User triggeringUser = getEngine().userByGuid(userGuid);

			if (!review.canAccessContent(triggeringUser)) {
				String productName = Product.current.getProductName();
				response.setSuccess(false);
				response.setErrorMessage("The " + productName + " user which is running this version control trigger is not allowed to access Review #"
						+ review.getId() + ".  Contact your version control server administrator and ask them to configure the trigger with a "
						+ productName + " user that has more permissions (typically a " + productName + " administrator user account).");
				return new Review[0];
			}

			StringBuilder versionList = new StringBuilder();
			List<Version> versions = review.getMostRecentVersions();

			// Each path is looked up among the review's most recent versions, with paths
			// normalized before matching. Paths that are not found are listed one per line. For
			// example, committing a.txt and b.txt against a review holding only a.txt reports
			// b.txt.
			for (String path : paths) {
				Version version = Version.findVersionByFilePathNormalized(versions, path, false);
				if (version == null) {
					versionList.append(path).append(SystemUtils.LINE_SEPARATOR);
				}
			}

			if (versionList.length() > 0) {
				response.setSuccess(false);
				response.setErrorMessage("You must submit the files to the Review. The following files are being committed but are not present in "
						+ review.getDisplayText(false) + ":\n" + versionList);
				return new Review[0];
			}

			reviews = new Review[]{review};
		}

		return reviews;

	}

	private List<ReviewResponse> getReviewIdsList(List<Review> reviews) {
		List<ReviewResponse> reviewList = new LinkedList<ReviewResponse>();

		for (Review review : reviews) {
			ReviewResponse response = JsonUtils.create(ReviewResponse.class);

			response.setReviewId(review.getId());
			response.setCompleted(review.getPhase() == Phase.COMPLETED);

			reviewList.add(response);
		}
		return reviewList;
	}

	/**
	 * Builds a changelist proxy from the request's changelist id, SCM name and connection
	 * parameters, then finds reviews that contain that changelist. Only reviews the triggering
	 * user can access and whose phase is not failed are kept.
	 */
	private List<Review> findReviewsByChangelist(TriggerFindReviewsByIdRequest request) {
		ScmChangelistProxy changelist = new ScmChangelistProxy();
		changelist.setId(request.getChangeListId());

		ScmClientConfigurationProxy clientConfiguration = new ScmClientConfigurationProxy();
		clientConfiguration.setScmSystem(getScmSystemByName(request.getScmName()));
		ScmConnectionParametersProxy connectionParams = new ScmConnectionParametersProxy();
		connectionParams.setList(request.getConnectionParams());
		clientConfiguration.setServerConfiguration(connectionParams);

		changelist.setClientConfiguration(clientConfiguration);

		ScmConfig scmConfig = getEngine().scmByAtomicChange(changelist).getScmConfig();
		// For PerforceSystem with at most one configuration defined, the SCM config is cleared so
		// the search matches on the changelist id alone.
		if (PerforceSystem.INSTANCE == changelist.getClientConfiguration().getScmSystem() && getEngine().scmConfigsGetQuantity(PerforceSystem.INSTANCE, null) <= 1) {
			scmConfig = null;
		}

		// The search returns at most 100 reviews, and the iterator removals below change this same
		// list in place.
		List<Review> reviews = getEngine().reviewsFind(100, null, changelist.getId(), scmConfig);
		Iterator<Review> itr = reviews.iterator();

		User triggeringUser = getEngine().userByGuid(request.getUserGuid());

		// remove all non-accessible reviews
		while (itr.hasNext()) {
			if (!itr.next().canAccessContent(triggeringUser)) {
				itr.remove();
			}
		}

		// remove all failed reviews
		itr = reviews.iterator();
		while (itr.hasNext()) {
			Phase phase = itr.next().getPhase();
			if (phase.isFail()) {
				itr.remove();
			}
		}

		return reviews;
	}

	/**
	 * Puts prefix plus replacement into the description. An existing line that starts with the
	 * trimmed prefix is replaced, otherwise the tag is appended on a new line. A blank prefix
	 * returns the description untouched.
	 */
	static String updateChangelistDescription(String changeDescription, String prefix, String replacement) {
		if (StringUtils.isBlank(prefix)) {
			return changeDescription;    // No prefix specified => skip adding the tag
		}

		// The pattern escapes the trimmed prefix and matches a whole line starting with it,
		// ignoring case, on any line. For example, with prefix "Review: ", description "Fix
		// bug\nReview: 12" and replacement "#34", the line "Review: 12" becomes "Review: #34".
		Pattern patternLocate = Pattern.compile("^" + Strings.escapeForPattern(prefix.trim()) + "[^\\r\\n]*$",
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		// defaultString turns a null description into an empty string so the matcher has input.
		// Only the first matching line is replaced.
		Matcher locate = patternLocate.matcher(StringUtils.defaultString(changeDescription));
		if (locate.find()) {
			// Present => Replace
			final int start = locate.start();
			final int end = locate.end();
			return changeDescription.substring(0, start) + prefix + replacement + changeDescription.substring(end);
		} else if (StringUtils.isBlank(changeDescription)) {
			return prefix + replacement;    // Blank source => Add
		} else {
			// Missing => Append
			final StringBuffer result = new StringBuffer(changeDescription);

			// A line separator is added only if the description doesn't already end in a line
			// break. For example, "Fix bug" becomes "Fix bug", then a separator, then "Review:
			// #34".
			final char lastChar = changeDescription.charAt(changeDescription.length() - 1);
			if (lastChar != '\n' && lastChar != '\r') {
				result.append(SystemUtils.LINE_SEPARATOR);
			}
			result.append(prefix).append(replacement);

			return result.toString();
		}
	}
}
