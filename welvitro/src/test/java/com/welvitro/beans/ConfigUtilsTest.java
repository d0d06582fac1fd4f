/*
 * Checks that ConfigUtils.saveLastReview writes into the settings file under the user's home
 * directory and keeps the file's existing entries. The test points user.home at a JUnit temporary
 * directory.
 */
package com.welvitro.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUtilsTest {
    @TempDir
    Path dir;

    /** A trigger's review is remembered as the last one; the file's other settings stay. */
    @Test
    void theLastReviewIsSavedBesideTheOtherSettings() throws Exception {
        String home = System.getProperty("user.home");
        // The test relies on getSettingsFile reading user.home at call time, so the file lands in
        // the temporary directory.
        System.setProperty("user.home", dir.toString());
        try {
            Files.createDirectories(ConfigUtils.getSettingsFile().getParentFile().toPath());
            // ISO-8859-1 is the encoding that Properties.load(InputStream) reads.
            Files.write(ConfigUtils.getSettingsFile().toPath(), "other=kept\n".getBytes("ISO-8859-1"));
            ConfigUtils.saveLastReview(7);
            // The second save must overwrite the value rather than add a key, so the file ends
            // with 12.
            ConfigUtils.saveLastReview(12);
            Properties settings = new Properties();
            try (InputStream in = Files.newInputStream(ConfigUtils.getSettingsFile().toPath())) {
                settings.load(in);
            }
            assertEquals("12", settings.getProperty(ConfigUtils.KEY_LAST_REVIEW));
            assertEquals("kept", settings.getProperty("other"));
        } finally {
            // Restored in finally, so a failed assertion cannot leak the changed home into later
            // tests in the same JVM.
            System.setProperty("user.home", home);
        }
    }
}
