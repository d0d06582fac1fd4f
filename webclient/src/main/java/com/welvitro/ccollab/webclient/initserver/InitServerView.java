package com.welvitro.ccollab.webclient.initserver;

import com.welvitro.ccollab.datamodel.client.unversioned.ServerNotInitializedReason;
import com.welvitro.ccollab.datamodel.client.unversioned.UserNotInitializedReason;

/**
 * Display side of the initialization popup. The presenter registers itself before any init call,
 * and init sets the header text that initLicenseInfos relies on.
 */
public interface InitServerView
{
	void setPresenter(InitServerPresenter presenter);

	void init(ServerNotInitializedReason reason);

	void init(UserNotInitializedReason reason);

	void show();

	/*
	 * Displays the licensing infos when applicable
	 * if null is passed, they are hidden
	 */
	void initLicenseInfos(String nodeIDString, String companyKeyString);

}
