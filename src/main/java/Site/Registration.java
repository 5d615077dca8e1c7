/*
 * Builds the registration form page and appends registrations to a CSV file. The form comes from
 * the registration.html template, and each of its comment placeholders is filled with an
 * HTML-escaped value. The CSV writer quotes every field and writes the header only when the file
 * did not exist beforehand.
 */
package Site;

import Bamboo.Config;

import Common.CLog;
import Common.CSource;
import Common.TEPReg;
import Common.TEPRegOrder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class Registration {
    /**
     * The column order must match the value order written in saveRegistrationToCSV, because each
     * line holds values by position only.
     */
    private static final String[] CSV_HEADER = {"time", "code", "firstname", "lastname", "email", "phone", "postalcode", "optin",
        "streetaddress", "dateofbirth", "agerange", "partysize", "childname"};

    public static String getRegForm(TEPReg reg, boolean scan, boolean kiosk, boolean manualcode) {
        // Same as the five-argument form with neworder false, so the title reads Edit
        // Registration.
        return getRegForm(reg, scan, kiosk, manualcode, false);
    }

    /* the registration form filled from reg (empty for a new registration) */
    public static String getRegForm(TEPReg reg, boolean scan, boolean kiosk, boolean manualcode, boolean neworder) {
        String data = CSource.getSiteSource("registration.html");
        // A registration with no order uses an empty TEPRegOrder, so its order fields can be read
        // without a null check.
        TEPRegOrder tro = reg.tro == null ? new TEPRegOrder() : reg.tro;
        String code = reg.code == null ? "" : Registrationorders.escapeHtml(reg.code);
        data = SiteWorker.replaceContent("formtitle", neworder ? "New Registration" : "Edit Registration", data);
        // With manualcode the code is an editable text field. Otherwise it goes in a hidden input,
        // so it is still posted with the form.
        data = SiteWorker.replaceContent("codefield", manualcode
                ? "<div class=\"formrow\"><div class=\"formlabel\">Code</div><div class=\"formfield\"><input type=\"text\" name=\"code\" value=\"" + code + "\"></div></div>"
                : "<input type=\"hidden\" name=\"code\" value=\"" + code + "\">", data);
        data = SiteWorker.replaceContent("firstname", Registrationorders.escapeHtml(reg.name), data);
        data = SiteWorker.replaceContent("lastname", Registrationorders.escapeHtml(reg.lastname), data);
        data = SiteWorker.replaceContent("email", Registrationorders.escapeHtml(reg.email), data);
        data = SiteWorker.replaceContent("phone", Registrationorders.escapeHtml(reg.phone), data);
        data = SiteWorker.replaceContent("postalcode", Registrationorders.escapeHtml(reg.postalcode), data);
        data = SiteWorker.replaceContent("streetaddress", Registrationorders.escapeHtml(reg.streetAddress), data);
        data = SiteWorker.replaceContent("dateofbirth", Registrationorders.escapeHtml(reg.dateOfBirth), data);
        data = SiteWorker.replaceContent("agerange", Registrationorders.escapeHtml(reg.ageRange), data);
        data = SiteWorker.replaceContent("partysize", Registrationorders.escapeHtml(reg.partySize), data);
        data = SiteWorker.replaceContent("childname", Registrationorders.escapeHtml(reg.childName), data);
        // The checkbox is ticked by putting the CHECKED attribute where the placeholder is.
        data = SiteWorker.replaceContent("optinchecked", reg.optin ? "CHECKED" : "", data);
        data = SiteWorker.replaceContent("ordertext", Registrationorders.escapeHtml(tro.ordertext), data);
        data = SiteWorker.replaceContent("orderedpackages", Registrationorders.escapeHtml(tro.packagesString), data);
        data = SiteWorker.replaceContent("orderedaddons", Registrationorders.escapeHtml(tro.addonsString), data);
        data = SiteWorker.replaceContent("scanbutton", scan
                ? "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/scan/'\">SCAN</div>" : "", data);
        // There is no cancel button in kiosk mode. The button inserted otherwise carries its own
        // cancelaction placeholder, which this method leaves in the page.
        data = SiteWorker.replaceContent("cancelbutton", kiosk
                ? "" : "<div class=\"shoppingToolButton\" onclick=\"window.location='<!--cancelaction-->'\">CANCEL</div>", data);
        return data;
    }

    /* appends the registration as one quoted CSV line, the header line first when the file is new */
    public static synchronized void saveRegistrationToCSV(TEPReg reg) {
        // synchronized keeps concurrent saves from interleaving lines or both writing a header.
        File file = new File(Config.REGISTRATIONS_CSV);
        // Existence is checked before the writer opens the file, because opening in append mode
        // creates it.
        boolean isNew = !file.exists();
        try (FileWriter out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
            if (isNew) {
                out.write(csvLine(CSV_HEADER));
            }
            // The time is local ISO time without a zone, and optin is written as yes or no.
            out.write(csvLine(new String[]{LocalDateTime.now().toString(), reg.code, reg.name, reg.lastname, reg.email, reg.phone,
                reg.postalcode, reg.optin ? "yes" : "no", reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName}));
        } catch (IOException e) {
            // A write failure is only logged, and that registration is not in the file.
            CLog.log("Error writing registrations CSV: " + e);
        }
    }

    private static String csvLine(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Every value is quoted and inner quotes are doubled, so say "hi" becomes "say
            // ""hi""". A null becomes "", and commas or line breaks stay inside the quotes.
            sb.append(i > 0 ? "," : "").append('"').append(values[i] == null ? "" : values[i].replace("\"", "\"\"")).append('"');
        }
        // Each line ends with CR LF.
        return sb.append("\r\n").toString();
    }
}
