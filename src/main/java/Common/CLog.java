/*
 * Writes log lines with the current timestamp to standard output, and appends order lines to the
 * orders file named in Config. passiveLog prints only while the "debug" setting reads true.
 */
package Common;

import Bamboo.Config;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

public class CLog {
    public static void log(String msg) {
        System.out.println(LocalDateTime.now() + " " + msg);
    }

    public static void passiveLog(String msg) {
        // CPrefs rereads the settings file on every call, so debug logging can be switched on
        // without a restart.
        if (CPrefs.getBooleanPref("debug")) {
            log(msg);
        }
    }

    public static void logStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        log(sw.toString());
    }

    /**
     * Synchronized, so order lines written from different threads do not interleave. Each line
     * holds tab-separated values: time, plucode, quantity, unit price and image path.
     */
    public static synchronized void logOrder(TEPCartItem item) {
        try (FileWriter out = new FileWriter(Config.ORDERS_LOG, true)) {
            out.write(LocalDateTime.now() + "\t" + item.plucode + "\t" + item.quantity + "\t" + item.unitprice + "\t" + item.imagepath + System.lineSeparator());
        } catch (IOException e) {
            log("Error writing orders log: " + e);
        }
    }
}
