/*
 * Exposes electronic signature actions for reviews: signing, declining a sign-off, and reading the
 * prompt texts shown for each. Sign and decline pass the review id and the login and password from
 * the request to the collab service. A ServiceException becomes an AccessError and any other
 * exception becomes an InternalError, both carrying the exception message. The prompts come from
 * the engine's system globals.
 */
package com.welvitro.ccollab.jsonrpc.impl.review;

import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.collaborator.json.interfaces.electronicsignature.ElectronicSignaturePromptsResponse;
import com.welvitro.collaborator.json.interfaces.electronicsignature.ElectronicSignatureRequest;
import com.welvitro.collaborator.json.services.review.ElectronicSignatureService;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class ElectronicSignatureServiceImpl extends ServiceImpl implements ElectronicSignatureService {

    /**
     * electronicSignatureSignReview Signs review by user credentials
     *
     * @param electronicSignatureRequest review id, login and password of the signing user
     */
    @Override
    public void electronicSignatureSignReview(ElectronicSignatureRequest electronicSignatureRequest) {
        try {
            // The login and password from the request are handed to signReview as given, together
            // with the review id.
            getCollabService().signReview(electronicSignatureRequest.getReviewId(), electronicSignatureRequest.getLogin(), electronicSignatureRequest.getPassword());
        } catch (ServiceException serviceException) {
            // ServiceException is caught before the general Exception so service failures get the
            // AccessError code instead of InternalError.
            returnError("AccessError", serviceException.getMessage());
        } catch (Exception exception){
            returnError("InternalError",exception.getMessage());
        }
    }

    /**
     *  electronicSignatureDeclineReview Declines review by user credentials
     *
     * @param electronicSignatureRequest review id, login and password of the declining user
     */
    @Override
    public void electronicSignatureDeclineReview(ElectronicSignatureRequest electronicSignatureRequest) {
        try {

            // Follows the same flow as signing, but calls declineReviewSignOff; errors map to the
            // same two codes.
            getCollabService().declineReviewSignOff(electronicSignatureRequest.getReviewId(),electronicSignatureRequest.getLogin(), electronicSignatureRequest.getPassword());
        } catch (ServiceException serviceException) {
            returnError("AccessError", serviceException.getMessage());
        }catch (Exception exception){
            returnError("InternalError",exception.getMessage());
        }
    }

    /**
     *  Get prompts to sign off or decline a review
     *
     * @return ElectronicSignaturePromptsResponse with sign and decline prompts.
     *
     */
    @Override
    public ElectronicSignaturePromptsResponse getElectronicSignaturePrompts() {
        ElectronicSignaturePromptsResponse response =
                JsonUtils.create(ElectronicSignaturePromptsResponse.class);

        // Both prompts come from the shared system globals, so every caller gets the same texts
        // whatever the review.
        SystemGlobals systemGlobals = getEngine().getSystemGlobals();
        response.setDeclinePrompt(systemGlobals.getESigsDeclinePrompt());
        response.setSignPrompt(systemGlobals.getESigsSignPrompt());
        return response;
    }

}
