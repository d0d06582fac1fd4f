/*
 * Reads and writes the admin's review-process settings, all held on the engine's SystemGlobals
 * object. The read method copies each setting into a JSON AdminReviewProcessOptions object,
 * turning the two hide-files enums into their constant names and string arrays into lists. The
 * edit method checks both hide-files strings against their enums before any setter runs, then
 * applies only the fields that are not null, saves through the engine and answers with a fresh
 * read, so the caller sees the stored result. A third method lists every constant name of the two
 * hide-files enums, which the client can offer as valid choices.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.reviewprocess.AdminReviewProcessOptions;
import com.welvitro.collaborator.json.interfaces.reviewprocess.response.AdminHideFileRolePhaseResponse;
import com.welvitro.collaborator.json.services.admin.AdminReviewProcessOptionsService;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AdminReviewProcessOptionsServiceImpl extends ServiceImpl implements AdminReviewProcessOptionsService {

  public AdminReviewProcessOptions getReviewProcessOptions() {
    checkAdmin();
    SystemGlobals systemGlobals = getEngine().getSystemGlobals();
    AdminReviewProcessOptions response = JsonUtils.create(AdminReviewProcessOptions.class);
    response.setAllowSystemAdministratorPerformReviews(systemGlobals.getAllowSysadminReviews());
    response.setAllowMarkAllRead(systemGlobals.getAllowMarkAllRead());
    response.setAllowReopenReviews(systemGlobals.getAllowReopenReviews());
    response.setAllowDeleteReviews(systemGlobals.getAllowDeleteReviews());
    response.setAllowEditReviewDetailsAfterComplete(systemGlobals.getAllowEditReviewDetailsAfterComplete());
    response.setCreateCommitActionItem(systemGlobals.getCreateReviewCommitActionItem());
    response.setAllowDeleteReviews(systemGlobals.getAllowDeleteReviews());
    response.setAllowParticipantsRejectReviews(systemGlobals.getAllowParticipantRejectReviews());
    response.setReviewDeadline(systemGlobals.getReviewDeadlineDefault());
    response.setCollectMetrics(systemGlobals.getCollectMetrics());
    // Arrays.asList wraps the stored charset array in a fixed-size list view.
    response.setCharacterSetsForDiffViewer(Arrays.asList(systemGlobals.getDiffCharsets()));
    response.setEnableUserFileActivityLog(systemGlobals.getEnableUserFileActivityLog());
    response.setMovePullRequestReviewToInspection(systemGlobals.getMovePullRequestReviewToInspection());
    response.setReviewRejectReasonDescription(systemGlobals.getReviewRejectReasonDescription());
    // Reject reasons are held as one value and broken into lines here; the edit method stores them
    // back as a string array.
    response.setReviewRejectReasons(Arrays.asList(com.welvitro.util.Strings.breakIntoLines(systemGlobals.getReviewRejectReasons())));
    // name() turns each enum into the string form that getByString is given on edit.
    response.setHideFilesAllowedRole(systemGlobals.getHideFilesAllowedRole().name());
    response.setHideFilesAllowedPhase(systemGlobals.getHideFilesAllowedPhase().name());
    response.setShowHiddenFileOnChange(systemGlobals.getHidedFilesChangesPolicy());
    return response;
  }

  public AdminReviewProcessOptions editReviewProcessOptions(AdminReviewProcessOptions options) {
    checkAdmin();
    SystemGlobals systemGlobals = getEngine().getSystemGlobals();

    // Both enum strings are checked before the setters below are called, so an invalid value is
    // reported before either hide-files setting is written.
    if (options.getHideFilesAllowedPhase() != null) {
      SystemGlobals.HideFilesAllowedPhase phase = SystemGlobals.HideFilesAllowedPhase.getByString(options.getHideFilesAllowedPhase());
      if (phase == null) {
        // getByString returns null for a string that matches no phase, which is reported as a bad
        // request.
        returnBadRequestError("Invalid hideFilesAllowedPhase parameter");
      }
    }
    if (options.getHideFilesAllowedRole() != null) {
      SystemGlobals.HideFilesAllowedRole role = SystemGlobals.HideFilesAllowedRole.getByString(options.getHideFilesAllowedRole());
      if (role == null) {
        returnBadRequestError("Invalid hideFilesAllowedRole parameter");
      }
    }
    if(options.getHideFilesAllowedPhase() != null) {
      systemGlobals.setHideFilesAllowedPhase(SystemGlobals.HideFilesAllowedPhase.getByString(options.getHideFilesAllowedPhase()));
    }
    if(options.getHideFilesAllowedRole() != null) {
      systemGlobals.setHideFilesAllowedRole(SystemGlobals.HideFilesAllowedRole.getByString(options.getHideFilesAllowedRole()));
    }
    // From here on, every field left null in the request keeps its current global value.
    if (options.getAllowSystemAdministratorPerformReviews() != null) {
      systemGlobals.setAllowSysadminReviews(options.getAllowSystemAdministratorPerformReviews());
    }
    if (options.getAllowMarkAllRead() != null) {
      systemGlobals.setAllowMarkAllRead(options.getAllowMarkAllRead());
    }
    if (options.getAllowReopenReviews() != null) {
      systemGlobals.setAllowReopenReviews(options.getAllowReopenReviews());
    }
    if (options.getAllowDeleteReviews() != null) {
      systemGlobals.setAllowDeleteReviews(options.getAllowDeleteReviews());
    }
    if (options.getAllowEditReviewDetailsAfterComplete() != null) {
      systemGlobals.setAllowEditReviewDetailsAfterComplete(options.getAllowEditReviewDetailsAfterComplete());
    }
    if (options.getCreateCommitActionItem() != null) {
      systemGlobals.setCreateReviewCommitActionItem(options.getCreateCommitActionItem());
    }
    if (options.getAllowParticipantsRejectReviews() != null) {
      systemGlobals.setAllowParticipantRejectReviews(options.getAllowParticipantsRejectReviews());
    }
    if (options.getReviewDeadline() != null) {
      systemGlobals.setReviewDeadlineDefault(options.getReviewDeadline());
    }
    if (options.getCollectMetrics() != null) {
      systemGlobals.setCollectMetrics(options.getCollectMetrics());
    }
    if (options.getCharacterSetsForDiffViewer() != null) {
      // The array is sized to the list, so toArray fills this array instead of allocating another.
      String[] strArray = new String[options.getCharacterSetsForDiffViewer().size()];
      systemGlobals.setDiffCharsets(options.getCharacterSetsForDiffViewer().toArray(strArray));
    }
    if (options.getEnableUserFileActivityLog() != null) {
      systemGlobals.setEnableUserFileActivityLog(options.getEnableUserFileActivityLog());
    }
    if (options.getMovePullRequestReviewToInspection() != null) {
      systemGlobals.setMovePullRequestReviewToInspection(options.getMovePullRequestReviewToInspection());
    }
    if (options.getReviewRejectReasonDescription() != null) {
      systemGlobals.setReviewRejectReasonDescription(options.getReviewRejectReasonDescription());
    }
    if (options.getReviewRejectReasons() != null) {
      String[] strArray = new String[options.getReviewRejectReasons().size()];
      systemGlobals.setReviewRejectReasons(options.getReviewRejectReasons().toArray(strArray));
    }
    if (options.getShowHiddenFileOnChange() != null) {
      systemGlobals.setHidedFilesChangesPolicy(options.getShowHiddenFileOnChange());
    }

    // Persists the changes made to SystemGlobals before they are read back.
    getEngine().saveAll();
    // Re-reading builds the response from the stored globals, so it also includes every setting
    // the request did not change.
    return getReviewProcessOptions();

  }

  public AdminHideFileRolePhaseResponse getHideFileRolePhaseValues() {
    AdminHideFileRolePhaseResponse response = JsonUtils.create(AdminHideFileRolePhaseResponse.class);
    // Collects the constant names in declaration order; the role list below is built the same way.
    List<String> phaseOptions = Arrays.asList(SystemGlobals.HideFilesAllowedPhase.values()).stream().map(Enum::name).collect(
        Collectors.toList());
    List<String> roleOptions = Arrays.asList(SystemGlobals.HideFilesAllowedRole.values()).stream().map(Enum::name).collect(
        Collectors.toList());
    response.setHideFilesAllowedPhase(phaseOptions);
    response.setHideFilesAllowedRole(roleOptions);
    return response;
  }

}
