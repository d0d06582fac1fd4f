/*
 * Declares one lookup that turns a FilesCompareInformationRequest into a
 * FilesCompareInformationResponse for the diff viewer.
 */
package com.welvitro.collaborator.json.services.review;

import com.welvitro.collaborator.json.interfaces.diffviewer.request.FilesCompareInformationRequest;
import com.welvitro.collaborator.json.interfaces.diffviewer.response.FilesCompareInformationResponse;

/**
 * Compare information for the diff viewer.
 */
public interface DiffViewerService {
    FilesCompareInformationResponse getFilesCompareInformation(FilesCompareInformationRequest request);
}
