/*
 * Searches reviews for the JSON-RPC layer and converts them into ReviewInfo responses. One search
 * matches reviews by SCM changelist and can narrow them with a regex over changelist comments. The
 * others collect review ids from stored-procedure text searches over admin custom fields, titles
 * and comments. Every search then drops reviews whose content the user cannot access, sorts the
 * rest by last activity with the newest first, and converts each with convertReviewToReviewInfo in
 * full mode. All methods are static, and each call builds its own lists.
 */
package com.welvitro.ccollab.jsonrpc.impl.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;
import com.welvitro.ccollab.datamodel.client.impl.CustomFieldServerDMFactory;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtility;
import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;
import com.welvitro.collaborator.json.interfaces.review.request.AccessPolicy;
import com.welvitro.collaborator.json.interfaces.review.request.CustomField;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfoImpl;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.jsonrpc.review.FindPlace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class FindReviewsByTextHelper
{
    /**
     * Maps the datamodel access level to the JSON AccessPolicy. GROUP_PARTICIPANTS becomes
     * GROUP_AND_PARTICIPANTS, and any value not listed returns null, which setAccessPolicy then
     * receives as is.
     */
    private static AccessPolicy fromReviewAccess(ReviewAccess reviewAccess) {
        switch (reviewAccess) {
        case ANYONE:
            return AccessPolicy.ANYONE;
        case GROUP:
            return AccessPolicy.GROUP;
        case GROUP_OR_PARTICIPANTS:
            return AccessPolicy.GROUP_OR_PARTICIPANTS;
        case GROUP_PARTICIPANTS:
            return AccessPolicy.GROUP_AND_PARTICIPANTS;
        case PARTICIPANTS:
            return AccessPolicy.PARTICIPANTS;
        default:
            return null;
        }
    }

    /**
     * Builds one CustomField per map entry, with the key as the name and the whole value set as
     * the value. The order follows the HashMap's iteration, and an empty map gives an empty list.
     */
    private static List<CustomField> customFieldListFromMap(Map<String, HashSet<String>> values) {
        List<CustomField> customFields = Lists.newArrayList();
        CustomField customField;
        for (Map.Entry<String, HashSet<String>> entry : values.entrySet()) {
            customField = JsonUtils.create(CustomField.class);
            customField.setName(entry.getKey());
            customField.setValue(entry.getValue());
            customFields.add(customField);
        }
        return customFields;
    }

    /**
     * Always fills the id, title and display text; the remaining fields are filled only when
     * isFullDesc is true. The user matters only for the participant and checklist values, where it
     * is passed to getValues.
     */
    public static ReviewInfo convertReviewToReviewInfo(Review review, User authenticatedUser, boolean isFullDesc)
    {
        ReviewInfo reviewInfo = new ReviewInfoImpl();
        reviewInfo.setReviewId(review.getId());
        reviewInfo.setTitle(review.getTitle());
        reviewInfo.setDisplayText(review.getDisplayText(true));
        if (isFullDesc) {
            // Group and deadline are set only when present, so those fields stay unset for reviews
            // without them.
            if (review.getGroup() != null) {
                reviewInfo.setGroupGuid(review.getGroup().getGuid());
            }
            reviewInfo.setTemplateName(review.getTemplate().getName());
            reviewInfo.setCreationDate(review.getCreationDate());
            reviewInfo.setLastActivity(review.getLastActivity());
            if (review.getDeadline() != null) {
                reviewInfo.setDeadline(review.getDeadline());
            }

            reviewInfo.setAccessPolicy(fromReviewAccess(review.getReviewAccess()));
            reviewInfo.setReviewPhase(ConvertUtility.fromPhase(review.getPhase()));
            // Review custom fields are filled only when the product supports them. The
            // user-defined fields are filtered to user-visible descriptions, which leaves admin
            // fields out, and the internal fields are filtered to those passing
            // REVIEW_EXTERNAL_PREDICATE.
            if (Product.getFeatures().supportsReviewCustomFields()) {
                CustomFieldServerDMFactory customFieldFactory = new CustomFieldServerDMFactory(Product.current.getProductBuild());
                // Review Info user (non-restricted) fields
                // a mapping from meta data names to their corresponding values
                HashMap<String, HashSet<String>> customFieldValues = customFieldFactory.getValues(Iterables.filter(
                        review.getTemplate().getReviewFieldDescriptions(true),
                        MetaDataUtilities.USER_VISIBLE_PREDICATE), //skip Admin fields,
                        review.getUserDefinedFields(), null);
                // A null or empty value map leaves customFields unset instead of setting an empty
                // list.
                if (customFieldValues != null && !customFieldValues.isEmpty()) {
                    reviewInfo.setCustomFields(customFieldListFromMap(customFieldValues));
                }

                // Review Info internal fields
                // a mapping from meta data names to their corresponding values
                HashMap<String, HashSet<String>> internalCustomFieldValues = customFieldFactory.getValues(Iterables.filter(review.getInternalReviewFields().getFields(),
                        MetaDataUtilities.REVIEW_EXTERNAL_PREDICATE),
                        review.getInternalReviewFields(), null);
                if (internalCustomFieldValues != null && !internalCustomFieldValues.isEmpty()) {
                    reviewInfo.setInternalCustomFields(customFieldListFromMap(internalCustomFieldValues));
                }
            }

            //Participant custom fields
            //a mapping from meta data names to their corresponding values
            List<MetaDataDescription> participantCustomFields = Collections.emptyList();
            List<MetaDataDescription> checklistCustomFields = new ArrayList<>();

            if (Product.getFeatures().supportsParticipantCustomFields()) {
                ReviewTemplate template = review.getTemplate();
                participantCustomFields = template.getParticipantFieldDescriptions(true);

                List<Checklist> reviewChecklists = review.getChecklists();
                // Descriptions from every checklist on the review are gathered into one list, so
                // the item fields of all checklists end up in a single set of values.
                reviewChecklists.forEach(reviewChecklist -> checklistCustomFields.addAll(reviewChecklist.getMetaDataFieldDescriptions(true)));
            }

            // Unlike the review fields above, participant and checklist values are looked up for
            // the authenticated user.
            CustomFieldServerDMFactory customFieldFactory = new CustomFieldServerDMFactory(Product.current.getProductBuild());
            HashMap<String, HashSet<String>> participantCustomFieldValues = customFieldFactory.getValues(
                    participantCustomFields,
                    review.getParticipantFields(),
                    authenticatedUser);
            if (participantCustomFieldValues != null && !participantCustomFieldValues.isEmpty()) {
                reviewInfo.setParticipantCustomFields(customFieldListFromMap(participantCustomFieldValues));
            }

            //a mapping from meta data names to their corresponding values
            HashMap<String, HashSet<String>> checklistCustomFieldValues = customFieldFactory.getValues(
                    checklistCustomFields,
                    review.getChecklistCustomFields(),
                    authenticatedUser);
            if (participantCustomFieldValues != null && !participantCustomFieldValues.isEmpty()) {
                reviewInfo.setParticipantCustomFields(customFieldListFromMap(participantCustomFieldValues));
            }
            // Checklist values go to checklistItemCustomFields, again only when the map is
            // non-empty.
            if (checklistCustomFieldValues != null && !checklistCustomFieldValues.isEmpty()) {
                reviewInfo.setChecklistItemCustomFields(customFieldListFromMap(checklistCustomFieldValues));
            }
        }
        return reviewInfo;
    }

    /**
     * Finds reviews that have a changelist with the given SCM identifier in the SCM's
     * configuration and in the given phase, then keeps only those the user can access.
     */
    public static ReviewsFindResponse findReviewsByScmChangelist(Engine engine, ReviewPhase reviewPhase, final String requestReviewIdRegex, final Scm scm, final String scmIdentifier, final User authedUser)
    {
        Phase enginePhase = ConvertUtility.fromReviewPhase(reviewPhase);
        List<Review> reviews = new ArrayList<>();
        // reviewsFind receives the SCM identifier, the SCM's configuration and the converted
        // phase; the other arguments are passed as 0 or null.
        for (Review found : engine.reviewsFind(0, null, scmIdentifier, scm.getScmConfig(), null, enginePhase)) {
            if (found.canAccessContent(authedUser)) {
                reviews.add(found);
            }
        }

        // Sorts with the newest activity first: r2 is compared to r1, so a review with last
        // activity 9 comes before one with 5.
        Collections.sort(reviews, new Comparator<Review>()
        {
            @Override
            public int compare(Review r1, Review r2)
            {
                return r2.getLastActivity().compareTo(r1.getLastActivity());
            }
        });

        // With a non-empty regex, a review stays only if one of its changelists has the same SCM
        // configuration, an identifier equal to scmIdentifier limited to 32 characters, and a
        // comment in which the pattern is found. A null or empty regex keeps every review.
        if (!Strings.isNullOrEmpty(requestReviewIdRegex)) {
            // Collections2.filter returns a live view; copyOf turns the kept reviews into a fixed
            // list before conversion.
            reviews = ImmutableList.copyOf(Collections2.filter(reviews, new Predicate<Review>()
            {
                // These fields are set once, when the predicate is built, so the pattern is
                // compiled a single time and not once per review. An invalid regex throws
                // PatternSyntaxException here.
                String truncatedScmId = com.welvitro.util.Strings.getLimitedLengthString(scmIdentifier, 32);
                ScmConfig scmConfig = scm.getScmConfig();
                Pattern reviewIdRegex = Pattern.compile(requestReviewIdRegex);

                @Override
                public boolean apply(@Nonnull Review review)
                {

                    for (Changelist c : review.getChangelists()) {
                        // Objects.equals counts two null configurations as equal.
                        if (java.util.Objects.equals(scmConfig, c.getScm().getScmConfig()) && truncatedScmId.equals(c.getScmIdentifier())) {
                            // find() matches any part of the comment, so the pattern needs anchors
                            // to match the whole comment.
                            if (reviewIdRegex.matcher(c.getComment()).find()) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }));
        }

        // copyOf forces the lazy transform view, converting each review once into an immutable
        // list.
        List<ReviewInfo> reviewInfos = ImmutableList.copyOf(Collections2.transform(reviews, new Function<Review, ReviewInfo>()
        {
            @Override
            public ReviewInfo apply(Review review)
            {
                return convertReviewToReviewInfo(review, authedUser, true);
            }
        }));

        ReviewsFindResponse reviewsFindResponse = JsonUtils.create(ReviewsFindResponse.class);
        reviewsFindResponse.setReviews(reviewInfos);
        return reviewsFindResponse;
    }

    /**
     * Collects the ids of reviews whose admin review field named customFieldName matches
     * searchText, using three stored-procedure queries for string, big string and select values.
     * Each query is capped at maxResults rows, so up to three times maxResults rows can be read
     * before duplicates merge. The first column of each row is read as the review id.
     */
    private static HashSet<Integer> findReviewsByCustomFieldValue(int maxResults, Engine engine, String searchText, String customFieldName)
    {

        HashSet<Integer> reviewIds = new HashSet<>();

        // The review data class is looked up by name and passed to each query as the owner type of
        // the searched metadata.
        Class targetDataClass = Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.ReviewData");

        //search string values
        IQueryResultStream stringRows = engine.getImplData().getStoredProcedures()
                .querySearchMetaDataString(maxResults, targetDataClass, "AdminReviewFields", customFieldName, searchText);
        //search big string values
        IQueryResultStream bigStringRows = engine.getImplData().getStoredProcedures()
                .querySearchMetaDataBigString(maxResults, targetDataClass, "AdminReviewFields", customFieldName, searchText);

        //search select values
        IQueryResultStream selectRows = engine.getImplData().getStoredProcedures()
                .querySearchMetaDataSelect(maxResults, targetDataClass, "AdminReviewFields", customFieldName, searchText);

        // The finally block closes all three streams whether reading completes or throws.
        try {
            Object[] resultRow;

            // read() returns null at the end of a stream; a review found by more than one query is
            // kept once by the set.
            while ((resultRow = stringRows.read()) != null) {
                reviewIds.add((Integer) resultRow[0]);
            }

            while ((resultRow = bigStringRows.read()) != null) {
                reviewIds.add((Integer) resultRow[0]);
            }
            while ((resultRow = selectRows.read()) != null) {
                reviewIds.add((Integer) resultRow[0]);
            }
        } finally {
            stringRows.close();
            bigStringRows.close();
            selectRows.close();
        }

        return reviewIds;
    }

    //search by custom field only
    public static ReviewsFindResponse findReviewsByCustomFieldValue(Engine engine, String searchText, String customFieldName, final User actor)
    {
        // This fixed cap is handed to each of the three queries.
        final int maxResults = 10000;

        HashSet<Integer> reviewIds = findReviewsByCustomFieldValue(maxResults, engine, searchText, customFieldName);
        List<Review> reviews = new ArrayList<>();
        for (Integer id : reviewIds) {
            // Reviews are loaded one id at a time. The HashSet has no order, so the sort below is
            // what gives the result a defined order.
            Review entity = engine.loadEngineObjectById(Review.class, id);
            if (entity.canAccessContent(actor)) {
                reviews.add(entity);
            }
        }
        Collections.sort(reviews, new Comparator<Review>()
        {
            @Override
            public int compare(Review r1, Review r2)
            {
                return r2.getLastActivity().compareTo(r1.getLastActivity());
            }
        });
        List<ReviewInfo> reviewInfos = ImmutableList.copyOf(Collections2.transform(reviews, new Function<Review, ReviewInfo>()
        {
            @Override
            public ReviewInfo apply(Review review)
            {
                return convertReviewToReviewInfo(review, actor, true);
            }
        }));

        ReviewsFindResponse reviewsFindResponse = JsonUtils.create(ReviewsFindResponse.class);
        reviewsFindResponse.setReviews(reviewInfos);
        return reviewsFindResponse;

    }

    /**
     * Runs the review text search and returns the ids from its first column; the third argument is
     * passed as null.
     */
    private static HashSet<Integer> findReviewsByTitleValue(int maxResults, Engine engine, String searchText)
    {
        HashSet<Integer> reviewIds = new HashSet<>();
        ICollaboratorStoredProcedures storedProcedures = engine.getImplData().getStoredProcedures();
        //search review/summary
        IQueryResultStream reviewTitleRows = storedProcedures.querySearchReviewText(maxResults, searchText, null);

        try {
            Object[] resultRow;

            while ((resultRow = reviewTitleRows.read()) != null) {
                reviewIds.add((Integer) resultRow[0]);
            }
        } finally {
            reviewTitleRows.close();
        }

        return reviewIds;
    }

    //search by comment
    private static HashSet<Integer> findReviewsByCommentsValue(int maxResults, Engine engine, String searchText)
    {
        HashSet<Integer> reviewIds = new HashSet<>();

        // Returns the ids of reviews with a comment matching searchText, capped at maxResults
        // rows.
        IQueryResultStream reviewCommentRows = engine.getImplData().getStoredProcedures()
                .querySearchReviewByCommentText(maxResults, searchText);

        try {
            Object[] resultRow;

            while ((resultRow = reviewCommentRows.read()) != null) {
                reviewIds.add((Integer) resultRow[0]);
            }

        } finally {
            reviewCommentRows.close();
        }

        return reviewIds;
    }

    /**
     * Picks the search by findPlace, and any other value runs all three searches and merges their
     * ids. For example, custom field hits {1, 2}, title hits {2, 3} and comment hits {5} give {1,
     * 2, 3, 5}. customFieldName is used only by the custom field search.
     */
    public static ReviewsFindResponse findReviews(int maxResults, Engine engine, FindPlace findPlace, String searchText, String customFieldName, final User authedUser)
    {
        HashSet<Integer> reviewIds;
        switch (findPlace) {
        case CUSTOM_FIELDS:
            reviewIds = findReviewsByCustomFieldValue(maxResults, engine, searchText, customFieldName);
            break;
        case REVIEW_TITLES:
            reviewIds = findReviewsByTitleValue(maxResults, engine, searchText);
            break;
        case USER_COMMENTS:
            reviewIds = findReviewsByCommentsValue(maxResults, engine, searchText);
            break;
        default:
            // The set returned by the custom field search is reused as the union, and the later
            // results are added into it.
            reviewIds = findReviewsByCustomFieldValue(maxResults, engine, searchText, customFieldName);
            reviewIds.addAll(findReviewsByTitleValue(maxResults, engine, searchText));
            reviewIds.addAll(findReviewsByCommentsValue(maxResults, engine, searchText));
        }

        // maxResults caps each query's rows, not the response. The returned count can be lower
        // after the access check, or higher when results are merged.
        List<Review> reviews = new ArrayList<>();
        for (Integer id : reviewIds) {
            Review entity = engine.loadEngineObjectById(Review.class, id);
            if (entity.canAccessContent(authedUser)) {
                reviews.add(entity);
            }
        }
        // Sorts with the newest last activity first, as the other searches do.
        Collections.sort(reviews, new Comparator<Review>()
        {
            @Override
            public int compare(Review r1, Review r2)
            {
                return r2.getLastActivity().compareTo(r1.getLastActivity());
            }
        });
        List<ReviewInfo> reviewInfos = ImmutableList.copyOf(Collections2.transform(reviews, new Function<Review, ReviewInfo>()
        {
            @Override
            public ReviewInfo apply(Review review)
            {
                return convertReviewToReviewInfo(review, authedUser, true);
            }
        }));

        ReviewsFindResponse reviewsFindResponse = JsonUtils.create(ReviewsFindResponse.class);
        reviewsFindResponse.setReviews(reviewInfos);
        return reviewsFindResponse;
    }
}
