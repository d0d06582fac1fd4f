/*
 * Declares how a service receives its context: the engine, a user and metadata that can both be
 * replaced, and a provider that opens input streams by a string code.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collaborator.json.interfaces.session.Metadata;

import java.io.IOException;
import java.io.InputStream;

public interface Service
{
    public static interface FileStreamProvider
    {
        InputStream getStream(String code) throws IOException;
    }

    public interface Context
    {
        Engine getEngine();

        User getAuthenticatedUser();

        Metadata getMetaData();

        void setAuthenticatedUser(User u);

        void setMetaData(Metadata u);

        FileStreamProvider getFileStreamProvider();
    }

    void setContext(Context context);
}
