/*
 * Keeps small settings for the client tools in a properties file under the folder named by the
 * user.home property. saveLastReview reads the whole file, replaces one key and writes the whole
 * file back, creating the folder first when needed.
 */
package com.welvitro.beans;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The settings that the client tools and version-control triggers keep between runs: a properties
 * file in the home folder of the account that runs them.
 */
public final class ConfigUtils {
    private static final Log log = LogFactory.getLog(ConfigUtils.class);

    /** The key of the review the last command made or matched; "last" names it in the next command. */
    static final String KEY_LAST_REVIEW = "last-review";

    private ConfigUtils() {
    }

    /** The settings file. */
    static File getSettingsFile() {
        return new File(new File(System.getProperty("user.home"), ".welvitro"), "client-settings.properties");
    }

    /**
     * Remembers the review as the last one, keeping the file's other settings. A file that can't be
     * written costs only the remembered review, so it is logged, not thrown.
     */
    public static synchronized void saveLastReview(int reviewId) {
        // Being synchronized keeps two saves in this JVM from interleaving their read and write.
        File file = getSettingsFile();
        Properties settings = new Properties();
        try {
            // Loading first keeps the other keys, since the write below replaces the whole file; a
            // missing file starts from empty settings.
            if (file.isFile()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    settings.load(in);
                }
            }
            settings.setProperty(KEY_LAST_REVIEW, Integer.toString(reviewId));
            // The folder is made before writing because newOutputStream does not create parent
            // folders; the call does nothing when the folder already exists.
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                settings.store(out, null);
            }
        } catch (IOException e) {
            log.warn("Could not save the last review (" + reviewId + ") in " + file + ": " + e.getMessage());
        }
    }
}
