/*
 * Defines what MaterialsActivity needs from the materials panel widget: download links, upload
 * options, per-SCM sections, error popups, progress, and edit or hide-files state. The activity
 * registers itself through setPresenter in its constructor. It adds and removes SCM sections as
 * materials change, and it attaches the upload summary returned here to the upload handler and
 * later detaches it.
 */
package com.welvitro.ccollab.webclient.reviewsummary.materials;

import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.datamodel.client.unversioned.IScmConfig;
import com.welvitro.ccollab.webclient.reviewsummary.materials.dnd.IMaterialsDragAndDropView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.scms.IScmView;
import com.welvitro.ccollab.webclient.reviewsummary.materials.upload.IUploadListener;

import java.util.ArrayList;

public interface IMaterialsView extends IsWidget {
    void setDownloadFilesUrl(String link);

    void setDownloadDiffUrl(String link);

    IUploadListener getUploadSummary();

    IScmView addScm(String scmHeaderLabel);

    void removeScm(IScmView scmView);

    void reset();

    IMaterialsDragAndDropView getMaterialsDnDView();

    void setProgressVisible(boolean visible);

    void popupError(String title, String errorMessage);

    void setUploadOptions(ArrayList<IScmConfig> scmConfigs, boolean urlUploadSuported, boolean simulinkEnabled);

    MaterialsActivity getPresenter();

    void setPresenter(MaterialsActivity presenter);

    void setEditMode(boolean isEditMode);

    void setAllowHideFiles(boolean isAllowedHideFiles);

    void setHiddenFilesCount(int countHiddenFiles);
}
