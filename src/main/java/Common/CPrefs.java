/*
 * Keeps settings as key/value pairs in a UTF-8 properties file. Every read reloads the file, and
 * every write rewrites the whole file, so changes made by other code show up at once. A missing
 * file or key reads as "Not Set!".
 */
package Common;

import Bamboo.Config;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class CPrefs {
    private static Properties load() {
        Properties props = new Properties();
        try (Reader in = new FileReader(Config.SETTINGS_FILE, java.nio.charset.StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            /* no settings file yet: every key is unset */
        }
        return props;
    }

    public static synchronized String getStringPref(String key) {
        // Returns "Not Set!" for a missing key, never null; callers such as Bamboo_2.main compare
        // against that text.
        return load().getProperty(key, "Not Set!");
    }

    public static boolean getBooleanPref(String key) {
        String value = getStringPref(key).trim();
        // Only "true" or "yes" count as true, in any letter case and with surrounding spaces
        // ignored; an unset key reads as false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    public static synchronized void setStringPref(String key, String value) {
        // Load, change and store run under the class lock, so two writes in this process do not
        // lose each other's keys. A null value removes the key.
        Properties props = load();
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        try (Writer out = new FileWriter(Config.SETTINGS_FILE, java.nio.charset.StandardCharsets.UTF_8)) {
            props.store(out, null);
        } catch (IOException e) {
            CLog.log("Error saving setting " + key + ": " + e);
        }
    }
}
