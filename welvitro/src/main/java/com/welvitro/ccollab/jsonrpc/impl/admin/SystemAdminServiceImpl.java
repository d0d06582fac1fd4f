/*
 * Serves system-wide admin calls: editing the select items of a custom field, reading binary file
 * patterns, purging unused entries from the content cache, setting the external URL, and
 * forwarding remote system integration requests. Where a method runs checkAdmin, that check comes
 * first, followed by request checks, each ending in returnError. Results and counters are returned
 * in response objects created by JsonUtils.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationCreateRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationDeleteRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationStatusRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsEditRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationCreateResponse;
import com.welvitro.collaborator.json.interfaces.systemadmin.request.CustomFieldDefinitionRequest;
import com.welvitro.collaborator.json.interfaces.systemadmin.request.ExternalUrlRequest;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.BinaryFilePatternsResponse;
import com.welvitro.collaborator.json.interfaces.systemadmin.response.ContentCacheCleanupUnusedResponse;
import com.welvitro.collaborator.json.services.admin.SystemAdminService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.URIUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemAdminServiceImpl extends ServiceImpl implements SystemAdminService {

    private static final Log log = LogFactory.getLog(SystemAdminServiceImpl.class);
    private static final String ERROR_FIELD_DEFINITION_IS_NULL = "Field definition for the custom field can not be null.";

    @Override
    public void editCustomField(CustomFieldDefinitionRequest request) {
        checkAdmin();
        if (request.getCustomFieldId() == null) {
            returnError("InvalidFieldValue", "You must provide a custom field ID.");
        }

        Engine engine = getEngine();

        MetaDataDescription customField = engine.loadEngineObjectById(MetaDataDescription.class, request.getCustomFieldId());
        if (customField == null) {
            returnError("CustomFieldNotFound", "The system has no custom field with ID " + request.getCustomFieldId());
        }

        final IFeatures features = Product.getFeatures();
        // Categories are compared case-insensitively, and a field in any other category skips the
        // feature checks.
        if (customField.getCategory().equalsIgnoreCase("AdminReviewFields") && !features.supportsReviewCustomFields()) {
            returnError("InternalError", features.getPrimaryName() + " " + features.getSecondaryName() + " does not support review custom fields; please consider upgrading.");
        }
        if (customField.getCategory().equalsIgnoreCase("AdminReviewParticipantFields") && !features.supportsParticipantCustomFields()) {
            returnError("InternalError", features.getPrimaryName() + " " + features.getSecondaryName() + " does not support participant custom fields; please consider upgrading.");
        }
        if (customField.getCategory().equalsIgnoreCase("AdminDefectFields") && !features.supportsDefectCustomFields()) {
            returnError("InternalError", features.getPrimaryName() + " " + features.getSecondaryName() + " does not support defect custom fields; please consider upgrading.");
        }

        List<String> definitions = request.getCustomFieldDefinitions();
        if (definitions == null) {
            returnError("InvalidFieldValue", ERROR_FIELD_DEFINITION_IS_NULL);
        }

        // metaDataSetSelectItems reports problems as a returned message rather than an exception;
        // a null or empty message means success, and anything else becomes an InternalError.
        String[] definitionsArray = definitions.toArray(new String[definitions.size()]);

        String serverErrorMessage = engine.metaDataSetSelectItems(customField, definitionsArray);
        if (StringUtils.isNotEmpty(serverErrorMessage)) {
            returnError("InternalError", serverErrorMessage);
        }
    }


    @Override
    public BinaryFilePatternsResponse getBinaryFilePatternsResponse() {
        SystemGlobals globals = getEngine().getSystemGlobals();
        String binaryFilePatterns = globals.getBinaryFilePatterns();
        BinaryFilePatternsResponse response = JsonUtils.create(BinaryFilePatternsResponse.class);
        response.setBinaryFilePatterns(binaryFilePatterns);
        return response;
    }

    @Override
    public ContentCacheCleanupUnusedResponse contentCacheCleanupUnused() {
        checkAdmin();

        final ContentCacheCleanupUnusedResponse response = JsonUtils.create(ContentCacheCleanupUnusedResponse.class);

        // The counters are AtomicInteger objects and the list is final so the anonymous visitor
        // can update them; deleteUnusedFile receives them and accumulates the visit count, the
        // deletion count and the failures across all entries.
        final List<String> failures = new ArrayList<>();
        final AtomicInteger numVisited = new AtomicInteger(0);
        final AtomicInteger numDeleted = new AtomicInteger(0);

        final ILargeObjectStore store = getEngine().getLargeObjectStore();
        if (store == null) {
            returnError("RequestError", "Content cache inaccessible.");
        }

        try {
            // Each cache entry key, named md5, is handed to deleteUnusedFile, and visit returns
            // true for every entry whatever that call did.
            store.accept(new ILargeObjectStore.ILargeObjectVisitor() {

                @Override
                public boolean visit(String md5) throws IOException {
                    getEngine().deleteUnusedFile(md5, failures, numVisited, numDeleted, store);
                    return true;
                }
            });
        } catch (Exception e) {
            returnError("RequestError", "Exception occurred while deleting file content cache: " + e.getMessage());
        }

        response.setNumDeleted(numDeleted.get());
        response.setNumVisited(numVisited.get());
        response.setFailures(failures);
        return response;
    }

    @Override
    public RemoteSystemIntegrationCreateResponse createRemoteSystemIntegration(RemoteSystemIntegrationCreateRequest req) {
        return getAdminRemoteSystemService().createIntegration(req);
    }

    @Override
    public void editRemoteSystemIntegration(RemoteSystemIntegrationEditRequest req) {
        getAdminRemoteSystemService().editIntegration(req);
    }

    @Override
    public void editRemoteSystemIntegrations(RemoteSystemIntegrationsEditRequest req) {
        getAdminRemoteSystemService().editIntegrations(req);
    }

    @Override
    public void deleteRemoteSystemIntegration(RemoteSystemIntegrationDeleteRequest req) {
        getAdminRemoteSystemService().deleteIntegration(req);
    }

    @Override
    public void setRemoteSystemIntegrationStatus(final RemoteSystemIntegrationStatusRequest request) {
        getAdminRemoteSystemService().setIntegrationStatus(request);
    }

    @Override
    public void setExternalUrl(ExternalUrlRequest req) {
        checkAdmin();
        validateUrl(req.getUrl());
        getEngine().getSystemGlobals().setUrlExternal(req.getUrl());
    }

    /**
     * Rejects null or empty text first, then requires java.net.URL to parse it, which fails for
     * text without a known protocol such as "example.org". Only after that does
     * URIUtils.validateUrl see the URL.
     */
    private void validateUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            returnError("RequestError", "Url is not specified");
        }
        try {
            URIUtils.validateUrl(new URL(url));
        } catch (MalformedURLException e) {
            returnError("RequestError", "Url is not valid");
        }
    }

}
