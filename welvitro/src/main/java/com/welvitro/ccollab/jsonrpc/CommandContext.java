/*
 * Holds per-request state for running JSON commands. The engine and file provider are fixed at
 * construction. The authenticated user and client metadata start null and are filled in later
 * through the setters. CommandHandler reads getAuthenticatedUser to decide whether a method
 * without NoAuthRequired may run, so the user must be set before such commands execute.
 */
package com.welvitro.ccollab.jsonrpc;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.collaborator.json.interfaces.session.Metadata;

public class CommandContext implements Service.Context {

    private Engine engine;
    private User authenticatedUser;
    private Metadata meta;
    /**
     * Null when the servlet request was not multipart.
     */
    private Service.FileStreamProvider fileStreamProvider;

    public CommandContext(Engine engine, Service.FileStreamProvider fileStreamProvider) {
        this.engine = engine;
        this.fileStreamProvider = fileStreamProvider;
    }

    @Override
    public Engine getEngine() {
        return engine;
    }

    @Override
    public User getAuthenticatedUser() {
        return authenticatedUser;
    }

    @Override
    public Metadata getMetaData() {
        return meta;
    }

    @Override
    public void setAuthenticatedUser(User user) {
        authenticatedUser = user;
    }

    @Override
    public void setMetaData(Metadata data) {
        meta = data;
    }

    @Override
    public Service.FileStreamProvider getFileStreamProvider() {
        return fileStreamProvider;
    }
}
