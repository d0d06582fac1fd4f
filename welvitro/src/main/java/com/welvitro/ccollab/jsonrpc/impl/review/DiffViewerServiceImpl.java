/*
 * Answers a diff viewer request by listing, for one version in one review, the comparisons the
 * viewer can show. The method checks the signed-in user and both ids, rejects clients built later
 * than the server, loads the review and version, then lets FileHistoryChangesHelper work out the
 * file change entries using the user's default display mode. Each entry becomes one
 * FilesCompareInformation holding its compare mode, a text label, the two version ids it spans and
 * a change code. The list keeps the helper's order.
 */
package com.welvitro.ccollab.jsonrpc.impl.review;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.datamodel.client.impl.DMFileChangeInformation;
import com.welvitro.ccollab.datamodel.displaymodel.FileHistoryChangesHelper;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.diffviewer.FilesCompareInformation;
import com.welvitro.collaborator.json.interfaces.diffviewer.request.FilesCompareInformationRequest;
import com.welvitro.collaborator.json.interfaces.diffviewer.response.FilesCompareInformationResponse;
import com.welvitro.collaborator.json.services.review.DiffViewerService;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class DiffViewerServiceImpl extends ServiceImpl implements DiffViewerService {
    @Override
    public FilesCompareInformationResponse getFilesCompareInformation(FilesCompareInformationRequest request) {
        // The caller is resolved first; this user also supplies the default display mode handed to
        // the helper below.
        User authedUser = requireUser();

        notNull("reviewId", request.getReviewId());
        notNull("versionId", request.getVersionId());

        // The client build is optional, and a null value skips the check. A client newer than the
        // server is reported as an error: server build 100 with client build 105 fails, while an
        // equal or older client build passes.
        final Integer clientBuild = request.getClientBuild();
        if (clientBuild != null) {
            int currentServerBuild = Product.current.getProductBuild();
            if (currentServerBuild < clientBuild) {
                returnError("Client build number is unknown", String.format("Current server %d is too old to work with this %d client", currentServerBuild, clientBuild));
            }
        }

        Review review = requireReview(request.getReviewId());
        Version version = requireVersion(request.getVersionId());

        DMFileChangeInformation fileChangeInformation = null;
        FileHistoryChangesHelper fileHistoryChangesHelper = new FileHistoryChangesHelper();
        DiffViewerDisplayMode diffViewerDisplayMode = authedUser.getDefaultVersionPreference();

        // initialize must succeed before generateFileChangesInformation is called; a false result
        // is reported as a generic error.
        if(!fileHistoryChangesHelper.initialize(review,version,authedUser,diffViewerDisplayMode)){
            returnError("Unknown error","Something was happened during info calculation");
        }

        List<FilesCompareInformation> compareInformations = new ArrayList<FilesCompareInformation>();
        fileChangeInformation = fileHistoryChangesHelper.generateFileChangesInformation();
        List<IFileChangeData> fileChangeDataList = fileChangeInformation.getFileChangeDataList();

        for(IFileChangeData fileChangeData : fileChangeDataList){
            FilesCompareInformation item = JsonUtils.create(FilesCompareInformation.class);

            // The compare type is sent as the display mode's value, not as the enum itself.
            item.setCompareType(fileChangeData.getDiffViewerDisplayMode().getValue());

            List<String> values = fileChangeData.getColumnValues();
            // Joins the entry's column values into one label, with each value followed by a space,
            // so ["a", "b"] gives "a b " with a trailing space and an empty list gives an empty
            // string.
            StringBuilder commitDescrBuilder = new StringBuilder();
            for(String value:values){
                commitDescrBuilder.append(value);
                commitDescrBuilder.append(" ");//separate name by space
            }
            item.setCompareTypeDescription(commitDescrBuilder.toString());

            // The current and previous version ids tell the client which two versions of the file
            // this entry compares.
            item.setCurrentVersionId(fileChangeData.getCurrentVersionId());
            item.setPreviousVersionId(fileChangeData.getPreviousVersionId());
            // The change type is sent as its string code.
            item.setChangeType(fileChangeData.getChangeType().getStringCode());
            compareInformations.add(item);
        }

        FilesCompareInformationResponse response =
                JsonUtils.create(FilesCompareInformationResponse.class);

        response.setFilesCompareInformationList(compareInformations);

        return response;
    }
}
