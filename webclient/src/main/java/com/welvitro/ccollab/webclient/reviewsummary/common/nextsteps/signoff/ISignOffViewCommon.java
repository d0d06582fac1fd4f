/*
 * View contract for the sign-off step. SignOffActivityCommon pushes in the review's signature
 * status, the current participant's signature status and whether that participant is required to
 * sign. The other setters control whether the buttons are enabled and what their texts say.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.signoff;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.webclient.common.IHasDebugName;

public interface ISignOffViewCommon extends IsWidget, IHasDebugName {

    void setPresenter(SignOffActivityCommon presenter);

    void setButtonsEnabled(boolean enabled);

    void setReviewSignatureStatus(SignatureStatus status);

    void setParticipantSignatureStatus(SignatureStatus status);

    void setIsAllowedToSign(boolean isAllowed);

    void setSignText(String text);

    void setDeclineText(String text);
}
