/*
 * Describes one server API call: its method name, its query-string form, whether it needs login,
 * caching or an XSRF token, and how to invoke it on the async proxy.
 */
package com.welvitro.ccollab.webclient.serverapi;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;

interface IServerApiCall<T>
{
    String getMethodName();

    String encodeCallAsQuery();

    boolean isAuthRequired();

    boolean isCache();

    boolean isXsrfProtected();

    void execute(IUnversionedClientApiAsync api, AsyncCallback<T> callback);
}
