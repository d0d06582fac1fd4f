/*
 * Extends the async client API with an injected setup hook that hands an implementation its login,
 * server-init and no-license collaborators plus the injector.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.inject.Inject;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.CollabGinjector;
import com.welvitro.ccollab.webclient.initserver.InitServerPresenter;
import com.welvitro.ccollab.webclient.login.ILoginView;
import com.welvitro.ccollab.webclient.login.LoginActivity;
import com.welvitro.ccollab.webclient.nolicense.NoLicensePresenter;

import javax.inject.Provider;

public interface InternalGeneratedServerApi extends IUnversionedClientApiAsync
{
    /**
     * AbstractServerApiImpl builds its auto-login wrapper factory here, and executeApiCall relies
     * on these fields being set first.
     */
    @Inject
    public void initDependencies(
        Provider<ILoginView> loginViewProvider,
        LoginActivity.ILoginActivityFactory loginFactory,
        Provider<InitServerPresenter> initServerPresenterProvider,
        Provider<NoLicensePresenter> noLicensePresenterProvider,
        CollabGinjector injector);
}
