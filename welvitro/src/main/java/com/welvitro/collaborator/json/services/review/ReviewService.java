/*
 * Declares the whole review API as one interface of methods taking one argument or none. Results
 * and arguments are linked by type: operations that create or change a review return HasReviewId,
 * and the many reads and state changes that take a bare HasReviewId accept that result directly.
 * Comments and defects come in parallel families, one method per location kind, and the accept and
 * mark-read families take the same location types.
 */
package com.welvitro.collaborator.json.services.review;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;
import com.welvitro.collaborator.json.interfaces.review.conversation.ConversationLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasCommentId;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CellCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CellDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ConversationCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ConversationDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CoordinateCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.CoordinateDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.DeleteDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.EditDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LabelCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LabelDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.LineDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.MarkDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.PinCoordinateRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.RedactCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentsRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.VersionDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CellLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.CoordinateLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LabelLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.LineLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.PinCoordinateResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewCommentsResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewDefectsResponse;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.VersionLocation;
import com.welvitro.collaborator.json.interfaces.review.materials.ChangelistDescriptor;
import com.welvitro.collaborator.json.interfaces.review.materials.HasChangelistId;
import com.welvitro.collaborator.json.interfaces.review.materials.HasVersionId;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.request.AddUrlsRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.request.LocalFilesRequest;
import com.welvitro.collaborator.json.interfaces.review.materials.response.LocalFilesResponse;
import com.welvitro.collaborator.json.interfaces.review.materials.response.ReviewVersionsResponse;
import com.welvitro.collaborator.json.interfaces.review.request.AssignReviewPoolRequest;
import com.welvitro.collaborator.json.interfaces.review.request.AssignmentsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CommitDatabaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CopyReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.CreateReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.DeleteReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.EditReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.MoveReviewToAnnotatePhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ParticipantFilterRequest;
import com.welvitro.collaborator.json.interfaces.review.request.PokeParticipantsRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RecentParticipantRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RejectReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RemoteSystemLinkRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewChecklistRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFileRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFindByIdRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewPhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewSummaryRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewTemplateRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByCustomFieldValueRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByScmChangelistRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByTextRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RecentParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.RemoteSystemsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewChecklistItemsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewFile;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewMaterials;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewParticipantsResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewSummary;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplateResponse;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;
import com.welvitro.collaborator.json.interfaces.session.request.ClientBuildRequest;

/**
 * Reviews: creation and editing, materials, participants, workflow, conversations, defects, checklists and search.
 */
public interface ReviewService {
    /**
     * Like createReview, editReview and copy, returns a HasReviewId, which getVersions,
     * getDefects, getParticipants, cancel, uncancel and reopen take as their whole argument.
     */
    HasReviewId addFiles(AddFilesRequest request);

    HasReviewId addUrls(AddUrlsRequest request);

    /**
     * createChangelist and createVersionInChangeList take the same ChangelistDescriptor, so one
     * descriptor serves both; they differ in returning HasChangelistId or HasVersionId.
     */
    HasChangelistId createChangelist(ChangelistDescriptor request);

    HasVersionId createVersionInChangeList(ChangelistDescriptor request);

    HasReviewId createReview(CreateReviewRequest request);

    void deleteReview(DeleteReviewRequest request);

    /**
     * Has a request type of its own, apart from the ReviewPhaseRequest shared by finishReviewPhase
     * and waitOnPhase.
     */
    void moveReviewToAnnotatePhase(MoveReviewToAnnotatePhaseRequest request);

    HasReviewId editReview(EditReviewRequest request);

    LocalFilesResponse getLocalFiles(LocalFilesRequest request);

    ReviewVersionsResponse getVersions(HasReviewId request);

    /**
     * The return type is written fully qualified, and it is a different type from the
     * ReviewTemplateResponse that getReviewTemplates returns.
     */
    com.welvitro.collaborator.json.interfaces.review.response.ReviewTemplate getReviewTemplate(ReviewTemplateRequest request);

    /**
     * Takes the ReviewChecklistItem type itself as its argument rather than a separate request
     * class.
     */
    void setChecklistItemStatus(ReviewChecklistItem reviewChecklistItem);

    ReviewChecklistItemsResponse getReviewChecklistItems(HasReviewId request);

    ReviewDefectsResponse getDefects(HasReviewId request);

    /**
     * Unlike getDefects, which needs only a HasReviewId, comments are read with a
     * ReviewCommentsRequest of their own.
     */
    ReviewCommentsResponse getComments(ReviewCommentsRequest request);

    ReviewParticipantsResponse getParticipants(HasReviewId request);

    /**
     * The three assignment methods share AssignmentsRequest, so the request alone does not say
     * whether assignments are updated, set or removed; the method called decides.
     */
    void updateAssignments(AssignmentsRequest request);

    void setAssignments(AssignmentsRequest request);

    void removeAssignments(AssignmentsRequest request);

    void assignReviewPool(AssignReviewPoolRequest request);

    void pokeParticipants(PokeParticipantsRequest request);

    /**
     * finishReviewPhase and waitOnPhase take the same ReviewPhaseRequest; which of the two is
     * called is the only difference visible here.
     */
    void finishReviewPhase(ReviewPhaseRequest request);

    void waitOnPhase(ReviewPhaseRequest request);

    /**
     * Returns a single ReviewInfo. A mapper from JsonUtils.createObjectMapper reads that interface
     * into ReviewInfoImpl, and JsonUtils.create(ReviewInfo.class) gives an empty one.
     */
    ReviewInfo findReviewById(ReviewFindByIdRequest request);

    /**
     * The three searches return the same ReviewsFindResponse and differ only in request type: SCM
     * changelist, custom field value or text.
     */
    ReviewsFindResponse findReviewsByScmChangelist(ReviewsFindByScmChangelistRequest request);

    ReviewsFindResponse findReviewsByCustomFieldValue(ReviewsFindByCustomFieldValueRequest request);

    ReviewsFindResponse findReviews(ReviewsFindByTextRequest request);

    /**
     * cancel, uncancel and reopen need nothing beyond a review id, while reject and copy take
     * requests of their own.
     */
    void cancel(HasReviewId request);

    void uncancel(HasReviewId request);

    void reject(RejectReviewRequest request);

    /**
     * Returns a HasReviewId like createReview, so its result can be passed straight to the methods
     * that take a review id.
     */
    HasReviewId copy(CopyReviewRequest request);

    void reopen(HasReviewId request);

    /**
     * Takes the same VersionCommentRequest as createOverallComment but returns no comment id.
     */
    void setFileAnnotation(VersionCommentRequest request);

    /**
     * Each location kind has its own comment method and request type, from the whole review down
     * to a line, coordinate, cell, label or existing conversation; all of them return
     * HasCommentId.
     */
    HasCommentId createReviewComment(ReviewCommentRequest request);

    HasCommentId createOverallComment(VersionCommentRequest request);

    HasCommentId createLineComment(LineCommentRequest request);

    HasCommentId createCoordinateComment(CoordinateCommentRequest request);

    HasCommentId createCellComment(CellCommentRequest request);

    HasCommentId createLabelComment(LabelCommentRequest request);

    HasCommentId createCommentAtConversation(ConversationCommentRequest request);

    void redactComment(RedactCommentRequest request);

    /**
     * Each accept method takes the location type of its kind, the same types the mark-read methods
     * below take. All but ConversationLocation come from the conversation response package.
     */
    void acceptReviewConversation(ReviewLocation request);

    void acceptOverallConversation(VersionLocation request);

    void acceptConversation(ConversationLocation request);

    void acceptLabel(LabelLocation request);

    void acceptLine(LineLocation request);

    void acceptCell(CellLocation request);

    void acceptCoordinate(CoordinateLocation request);

    /**
     * Mirrors the accept family one for one, with identical parameter types, so a location object
     * used to accept a conversation can also mark it read.
     */
    void markReviewConversationRead(ReviewLocation request);

    void markOverallConversationRead(VersionLocation request);

    void markConversationRead(ConversationLocation request);

    void markLabelRead(LabelLocation request);

    void markLineRead(LineLocation request);

    void markCellRead(CellLocation request);

    void markCoordinateRead(CoordinateLocation request);

    /**
     * Defects repeat the location kinds of the comment family, each with its own request type, and
     * all return HasDefectId.
     */
    HasDefectId createLineDefect(LineDefectRequest request);

    HasDefectId createCoordinateDefect(CoordinateDefectRequest request);

    HasDefectId createCellDefect(CellDefectRequest request);

    HasDefectId createLabelDefect(LabelDefectRequest request);

    HasDefectId createReviewDefect(ReviewDefectRequest request);

    HasDefectId createOverallDefect(VersionDefectRequest request);

    HasDefectId createDefectAtConversation(ConversationDefectRequest request);

    /**
     * Edit, delete and mark each take their own request and return nothing.
     */
    void editDefect(EditDefectRequest request);

    void deleteDefect(DeleteDefectRequest request);

    void markDefect(MarkDefectRequest request);

    /**
     * Shares its request and response types with findReviewsByScmChangelist, so one request can be
     * sent to both.
     */
    ReviewsFindResponse getReviewsCanUploadChangelists(ReviewsFindByScmChangelistRequest request);

    void saveAllandClose(CommitDatabaseRequest request);

    /**
     * getFilterParticipants and getPossibleParticipants return the same ParticipantResponse. The
     * second takes only a HasGuid, which JsonUtils creates as HasGuid.Value.
     */
    ParticipantResponse getFilterParticipants(ParticipantFilterRequest participantFilterRequest);

    ParticipantResponse getPossibleParticipants(HasGuid request);

    RecentParticipantsResponse getRecentParticipants(RecentParticipantRequest request);

    /**
     * Takes a ClientBuildRequest from the session package rather than a review request type.
     */
    ReviewTemplateResponse getReviewTemplates(ClientBuildRequest request);

    /**
     * getReviewSummary and getReviewMaterials take the same ReviewSummaryRequest and return
     * ReviewSummary and ReviewMaterials.
     */
    ReviewSummary getReviewSummary(ReviewSummaryRequest request);

    ReviewMaterials getReviewMaterials(ReviewSummaryRequest request);

    ReviewFile getReviewFile(ReviewFileRequest request);

    PinCoordinateResponse getPinCoordinates(PinCoordinateRequest request);

    /**
     * The three link operations share RemoteSystemLinkRequest, so the request does not say whether
     * a link is removed, added or refreshed; the method called does.
     */
    void removeRemoteSystemLink(RemoteSystemLinkRequest request);

    void addRemoteSystemLink(RemoteSystemLinkRequest request);

    void refreshRemoteSystemLink(RemoteSystemLinkRequest request);

    /**
     * Takes no argument, unlike the link methods around it.
     */
    RemoteSystemsResponse getRemoteSystems();

    /**
     * addChecklist and removeChecklist share ReviewChecklistRequest, while setChecklistItemStatus
     * works on single items.
     */
    void addChecklist(ReviewChecklistRequest request);

    void removeChecklist(ReviewChecklistRequest request);
}
