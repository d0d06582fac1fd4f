/*
 * A commits combo-box contract that adds setting up the list's column headers to the custom-value
 * list box.
 */
package com.welvitro.ccollab.webclient.reviewfile.fileHeader.tablecombobox;

import com.welvitro.ccollab.datamodel.client.IFileChangeData;
import com.welvitro.ccollab.webclient.common.custominput.IsCustomValueListBox;

import java.util.List;

public interface IsCommitsListBox extends IsCustomValueListBox<IFileChangeData> {

	void initializeColumns(List<String> columns);

}
