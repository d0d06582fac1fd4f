/*
 * Offers two first-run setup calls that forward to the engine. One initializes the database
 * through CollabUtils, and the other activates the product with the license type and codes taken
 * from the request. A ServiceException from either becomes an "InternalError" reply through
 * returnError, carrying the exception's message.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.jsonrpc.impl.common.Service;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.collaborator.json.interfaces.session.request.InitProductRequest;
import com.welvitro.collaborator.json.services.InitializationService;

/**
 * Initializes the database and activates the product on first run.
 */
public class InitializationServiceImpl extends ServiceImpl implements Service, InitializationService {

    public void initDatabase() {
        try {
            CollabUtils.initDatabase(getEngine());
        } catch (ServiceException e) {
            returnError("InternalError", e.getMessage());
        }
    }

    /**
     * Both license values are passed on exactly as the request holds them, with no checking here.
     */
    public void initProduct(InitProductRequest req) {
        try {
            final String licenseType = req.getLicenseType();
            final String licenseCodes = req.getLicenseCodes();
            getEngine().getInitManager().activateProductFirstRun(licenseType, licenseCodes);
        } catch (ServiceException e) {
            returnError("InternalError", e.getMessage());
        }
    }
}
