/*
 * Declares signing and declining, which take the same ElectronicSignatureRequest and return
 * nothing, plus getElectronicSignaturePrompts, which needs no request.
 */
package com.welvitro.collaborator.json.services.review;

import com.welvitro.collaborator.json.interfaces.electronicsignature.ElectronicSignaturePromptsResponse;
import com.welvitro.collaborator.json.interfaces.electronicsignature.ElectronicSignatureRequest;

/**
 * Electronic signing and declining of reviews.
 */
public interface ElectronicSignatureService {
    void electronicSignatureSignReview(ElectronicSignatureRequest electronicSignatureRequest);

    void electronicSignatureDeclineReview(ElectronicSignatureRequest electronicSignatureRequest);

    ElectronicSignaturePromptsResponse getElectronicSignaturePrompts();
}
