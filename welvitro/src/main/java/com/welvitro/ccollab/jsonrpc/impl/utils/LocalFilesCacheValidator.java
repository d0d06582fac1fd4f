package com.welvitro.ccollab.jsonrpc.impl.utils;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.ccollab.datamodel.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verifies that the file content cache contains an object for the content MD5 hash of each
 * checked version, and collects the paths and hashes of those that are missing.
 */
public class LocalFilesCacheValidator {
    /**
     * Keyed by MD5, so one entry is kept per content hash. A later version sharing the hash keeps
     * the first recorded path.
     */
    private Map<String, String> filesMissing = new HashMap<>();
    private ILargeObjectStore contentCache;
    private static final Log log = LogFactory.getLog(LocalFilesCacheValidator.class);

    public LocalFilesCacheValidator(ILargeObjectStore contentCache) {
        this.contentCache = contentCache;

    }

    /**
     * Returns false only for the first unseen missing reference of a hash. Repeats return true. A
     * hash found later removes its earlier record. An IOException records the hash, replacing its
     * path, and returns false.
     */
    public boolean verifyLocalFileCache(Version version) {
        String md5 = version.getContentMD5();

        try {
            if (contentCache.exists(md5)) {
                if (filesMissing.containsKey(md5)) {
                    filesMissing.remove(md5);
                }
                return true;
            } else if (filesMissing.containsKey(md5)) {
                //hash is already in list - probably re-referencing previous missing file.
                return true;
            } else {
                //did not exist in the content cache - add for logging
                filesMissing.put(md5, version.getFilePath());
                return false;
            }
        } catch (IOException ioe) {
            log.warn("IO exception when trying to check for existence of content cache object '" + md5 + "': " + ioe.getMessage(), ioe);
            filesMissing.put(version.getContentMD5(), version.getFilePath());
            return false;
        }



    }

    public boolean containsError() {
        return !filesMissing.isEmpty();
    }

    /**
     * Lists entries as "path (md5)" joined by commas, in map order, and logs them at error level
     * on every call. With nothing missing only the prefix remains.
     */
    public String getErrorMessage() {
        String errorMessage = "File paths (with supplied md5 hash) missing from content cache during ReviewService.addFiles API call: ";
        List<String> errParts = new ArrayList<>(filesMissing.keySet().size());
        for (Map.Entry<String, String> filesMissingEntry : filesMissing.entrySet()) {
            errParts.add(String.format("%s (%s)", filesMissingEntry.getValue(), filesMissingEntry.getKey()));
        }
        errorMessage += Joiner.on(',').join(errParts);

        log.error(errorMessage);

        return errorMessage;
    }
}
