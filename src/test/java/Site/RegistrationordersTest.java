/*
 * Drives the /registrationorders/ pages through the test server: the registration form, saving and
 * editing, the photo station, elf, santa and POS lists with their searches, and the pre-order
 * status and search pages. Package files are written once under RegPackages in two groups. Each
 * test starts the server with childname=true and makes its own registration through the save page,
 * cutting the new code out of the reply. Order statuses are then read back through CDatabase to
 * check how each page moves an order along.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.TestServer;
import Common.CDatabase;
import Common.TEPReg;
import Common.TEPRegOrder;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RegistrationordersTest {
    static final String R = "/registrationorders/";

    @BeforeAll
    static void packages() throws Exception {
        // Two packages go in the Santa group and one in _addons. The add-on's 10.00 shows up in
        // totals such as 39.99 + 10.00 = 49.99.
        writePackage("Santa", "PKG-A", "Package A", "39.99");
        writePackage("Santa", "PKG-B", "Package B", "29.99");
        writePackage("_addons", "ADD-USB", "Digital Download", "10.00");
    }

    static void writePackage(String group, String code, String title, String price) throws Exception {
        // Files go to RegPackages/<group>/<code>.xml, and the form shows each group folder as a
        // group.
        Path p = Path.of("RegPackages", group, code + ".xml");
        Files.createDirectories(p.getParent());
        Files.writeString(p, "<package><packagecode>" + code + "</packagecode><packagetitle>" + title
                + "</packagetitle><packageprice>" + price + "</packageprice></package>");
    }

    @BeforeEach
    void server() throws Exception {
        TestServer.start("childname=true");
    }

    /* the registration form's fields */
    static Map<String, String> form(String first, String packages, String addons) {
        // A LinkedHashMap keeps the fields in the order they are put. The phone is "555-" plus the
        // length of the first name.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("firstname", first);
        form.put("lastname", "Tester");
        form.put("email", first.toLowerCase() + "@example.com");
        form.put("phone", "555-" + first.length());
        form.put("childname", "");
        form.put("ordertext", "");
        form.put("orderedpackages", packages);
        form.put("orderedaddons", addons);
        return form;
    }

    /* saves a registration through the form and answers its code */
    static String register(String first, String packages, String addons) throws Exception {
        String body = TestServer.post(R + "save/?returnloc=+", form(first, packages, addons)).body();
        // The code is cut out between "confirmsave/?code=", whose 18 characters are skipped, and
        // the next double quote.
        int at = body.indexOf("confirmsave/?code=") + 18;
        return body.substring(at, body.indexOf('"', at));
    }

    static String body(String path) throws Exception {
        return TestServer.get(path).body();
    }

    static String unique() {
        // N plus eight random characters, so lists and searches can pick out this test's
        // registration.
        return "N" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void formShowsGroupsPackagesAndAddons() throws Exception {
        // The form is expected to show a group switch for the Santa group, a button for each
        // package, and a select call for the add-on inside the add-on list.
        String page = body(R);
        assertTrue(page.contains("showPackages(\"Santa_group\")"));
        assertTrue(page.contains("id=\"PKG-B_button\""));
        String addons = page.substring(page.indexOf("id=\"addonslist\""));
        assertTrue(addons.contains("selectPackage(\"ADD-USB\")"));
        assertTrue(page.contains("name=\"orderedpackages\""));
    }

    @Test
    void saveShowsConfirmationAndStoresRegistration() throws Exception {
        String name = unique();
        String code = register(name, "PKG-A", "ADD-USB");
        // The photo station confirm page shows both titles and the total 39.99 + 10.00 = 49.99.
        // The CSV export gains a row of the quoted code and name.
        String confirm = body(R + "photostationconfirm/?code=" + code);
        assertTrue(confirm.contains("Package A") && confirm.contains("Digital Download") && confirm.contains("49.99"), confirm);
        assertTrue(Files.readString(Path.of("registrations.csv")).contains("\"" + code + "\",\"" + name + "\""));
        assertTrue(body(R + "confirmsave/?code=" + code).contains("Registration Saved!"));
        assertTrue(body(R + "cancel/?code=" + code).contains("Registration Cancelled!"));
        // Cancelling sets the order status to 9.
        assertEquals(9, CDatabase.getRegistrationOrder(CDatabase.getRegistration(code).regid).orderstatus);

        // With manualcode=true the form supplies the code itself, and posting a code already
        // stored is expected to fail with a duplicate error.
        TestServer.settings("manualcode=true");
        Map<String, String> form = Map.of("code", code, "firstname", "Again", "email", "a@example.com");
        assertTrue(TestServer.post(R + "save/?returnloc=+", form).body().contains("error saving your registration data (Duplicate"));
    }

    @Test
    void saveFromTheStationListAnswersOnlyTheRedirectAndQueuesThePhoto() throws Exception {
        // A one-element array lets the lambda hand the code it reads back to the test.
        String[] code = new String[1];
        // Captures the server log written during the save. The reply must be only the link to the
        // station confirm page, and the log must not report a second response.
        String log = TestServer.logged(() -> {
            String body = TestServer.post(R + "save/?returnloc=photostationlist", form(unique(), "PKG-A", "")).body();
            int at = body.indexOf("photostationconfirm/?code=") + 26;
            code[0] = body.substring(at, body.indexOf('"', at));
            assertFalse(body.contains("confirmsave"), body);
            return null;
        });
        assertFalse(log.contains("Response already sent"), log);
        assertTrue(body(R + "photostationlist/").contains("code=" + code[0]));
    }

    @Test
    void editShowsSelectedPackagesAndUpdateStoresAndConfirmsChanges() throws Exception {
        String code = register(unique(), "PKG-A", "");
        // The edit page preselects PKG-A. With confloc=photostation it links back to the photo
        // station confirm page.
        String edit = body(R + "editregorder/?code=" + code + "&confloc=photostation");
        assertTrue(edit.contains("selectPackage(\"PKG-A\")\n"), edit);
        assertTrue(edit.contains("photostationconfirm/?code=" + code));
        Map<String, String> form = Map.of("code", code, "firstname", "Renamed", "email", "r@example.com",
                "orderedpackages", "PKG-B", "orderedaddons", "ADD-USB", "ordertext", "Merry");
        // With confloc=pos the update answers the POS confirm page, showing Package B plus the
        // add-on: 29.99 + 10.00 = 39.99.
        String saved = TestServer.post(R + "updateregorder/?confloc=pos", form).body();
        assertTrue(saved.contains("/registrationorders/posconfirm/?code=" + code), saved);
        assertTrue(saved.contains("Package B") && saved.contains("Digital Download") && saved.contains("39.99"), saved);
        /* the update fills no opt-in placeholder: the opt-in box stays hidden */
        assertTrue(saved.contains("id=\"optinbox\" class=\"formrow\" style=\"display: none;"), saved);
        // The new name and package are stored; the order read back holds PKG-B.
        TEPReg reg = CDatabase.getRegistration(code);
        assertEquals("Renamed", reg.name);
        assertEquals("PKG-B", CDatabase.getRegistrationOrder(reg.regid).packagesString);
    }

    @Test
    void photoStationListsSearchesAndSendsOrders() throws Exception {
        String name = unique();
        String code = register(name, "PKG-A", "");
        assertTrue(body(R + "photostationlist/").contains("code=" + code));
        // The short search finds the registration by its lower-cased name, and the long search
        // finds it by code.
        assertTrue(body(R + "searchphotolist/?searchfield=" + name.toLowerCase()).contains("code=" + code));
        assertTrue(body(R + "searchphotolistlong/?searchfield=" + code).contains("code=" + code));
        assertTrue(body(R + "photostationconfirm/?code=" + code).contains("photostationdata/?code=" + code));
        // Sending the data answers a JSON header holding the code and removes the registration
        // from the photo station list.
        HttpResponse<String> data = TestServer.get(R + "photostationdata/?code=" + code);
        assertTrue(data.headers().firstValue("PhotoTouch-Order").orElse("").contains("\"code\":\"" + code + "\""));
        assertFalse(body(R + "photostationlist/").contains("code=" + code));
        // A retake answers a header with the code followed by an underscore, and links to the edit
        // page with an escaped &amp;. The status stays 2.
        HttpResponse<String> retake = TestServer.get(R + "photostationretake/?code=" + code);
        assertTrue(retake.headers().firstValue("PhotoTouch-Order").orElse("").contains(code + "_"));
        assertTrue(retake.body().contains("editregorder/?code=" + code + "&amp;"));
        assertEquals(2, CDatabase.getRegistrationOrder(CDatabase.getRegistration(code).regid).orderstatus);
    }

    @Test
    void elfStationListsNewOrdersAndPutsThemOnSantasLap() throws Exception {
        // With orderselfstation=true, new registrations appear on the elf list. Sending elf data
        // puts them on the photo station list and makes them the most recent santa registration.
        TestServer.settings("orderselfstation=true");
        String name = unique();
        String code = register(name, "PKG-A", "");
        assertTrue(body(R + "elflist/").contains("elfconfirm/?code=" + code));
        assertTrue(body(R + "searchelflist/?searchfield=" + name).contains("elfconfirm/?code=" + code));
        assertTrue(body(R + "elfconfirm/?code=" + code).contains("elfdata/?code=" + code));
        assertTrue(TestServer.get(R + "elfdata/?code=" + code).headers().firstValue("PhotoTouch-Order").isPresent());
        assertTrue(body(R + "photostationlist/").contains("code=" + code));
        assertEquals(code, CDatabase.getRegistrationFromID(CDatabase.recentSantaReg(1).regid).code);
    }

    @Test
    void santaShowsEachChildAndAge() throws Exception {
        // Builds the rows directly so the order's fields JSON can hold two children with ages.
        // After elf data is sent, the santa page shows each child as "name, age".
        TEPReg reg = new TEPReg();
        reg.code = unique();
        reg.name = "Ann";
        TEPRegOrder tro = new TEPRegOrder();
        tro.regid = CDatabase.insertRegistration(reg);
        tro.fields = "[{\"ask\":\"What is your child's name\",\"value\":[{\"first_name\":\"Mia\",\"age\":\"6\"},{\"first_name\":\"Leo\",\"age\":\"4\"}]}]";
        CDatabase.insertRegistrationOrder(tro);
        TestServer.get(R + "elfdata/?code=" + reg.code);
        String santa = body(R + "santa/");
        assertTrue(santa.contains("Ann") && santa.contains("Mia, 6") && santa.contains("Leo, 4"), santa);
    }

    @Test
    void posListsPhotographedOrdersAndConfirmsThem() throws Exception {
        String name = unique();
        String code = register(name, "PKG-A", "ADD-USB");
        // Photo station data puts the order on the POS list. POS data takes it off and sets status
        // 3.
        TestServer.get(R + "photostationdata/?code=" + code);
        assertTrue(body(R + "poslist/").contains("posconfirm/?code=" + code));
        assertTrue(body(R + "searchposlist/?searchfield=" + name).contains("posconfirm/?code=" + code));
        assertTrue(body(R + "searchposlistlong/?searchfield=" + name).contains("posconfirm/?code=" + code));
        assertTrue(body(R + "posconfirm/?code=" + code).contains("posdata/?code=" + code));
        TestServer.get(R + "posdata/?code=" + code);
        assertFalse(body(R + "poslist/").contains("posconfirm/?code=" + code));
        assertEquals(3, CDatabase.getRegistrationOrder(CDatabase.getRegistration(code).regid).orderstatus);
        // With postlistkiosk set, POS data answers a page that links to the kiosk search for the
        // code.
        TestServer.settings("postlistkiosk=->Kiosk");
        assertTrue(body(R + "posdata/?code=" + code).contains("/kiosk/search/?search=" + code));
    }

    @Test
    void preOrderStatusAndSearchPagesAnswer() throws Exception {
        String code = unique();
        CDatabase.insertPreOrder("id-" + code, "m", code, "completed", "{}");
        // The status page answers OK, and the row's status read back by SQL is "used".
        assertEquals("OK", body(R + "updatepreorderstatus/?code=" + code + "&status=used"));
        assertEquals("used", TestServer.sql("SELECT status FROM preorders WHERE code = '" + code + "'"));
        assertTrue(body(R + "searchldb/").contains("Enter Search Criteria"));
        String dt = body(R + "searchdt/");
        // The date search form prefills a year beginning "20" and leaves no <!--ehh--> placeholder
        // unfilled.
        assertTrue(dt.contains("name=\"syy\" value=\"20") && !dt.contains("<!--ehh-->"), dt);
        assertTrue(body(R + "resultsdt/").contains("results"));
        assertTrue(body(R + "addnote/").contains("name=\"notes\""));
        // The scan page names its return URL, with [code] standing where the scanned code goes.
        assertEquals("/registrationorders/scanreturn/?d=[code]",
                TestServer.get(R + "scan/").headers().firstValue("PhotoTouch-ScanReturn").orElse(""));
    }
}
