/*
 * Exercises CDatabase against the database the test server provides: registrations with their
 * orders, status filtering, text search over a date window, and the pre-order table. One helper
 * inserts a registration plus a single order with a chosen status, and another checks list
 * membership by regid across both row types the lists hold. Each test makes its rows under random
 * codes, so tests can share one database file without their rows colliding.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.TestServer;

import java.sql.DriverManager;
import java.util.UUID;

import javax.swing.DefaultListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CDatabaseTest {
    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    /**
     * Inserts a registration under a random code of D plus eight characters, then one order for it
     * with the given status, and returns the registration holding the regid the insert answered.
     * The email is the lower-cased name plus a domain, which the search test depends on when it
     * queries by the upper-cased name.
     */
    static TEPReg register(String name, int status) {
        TEPReg reg = new TEPReg();
        reg.code = "D" + UUID.randomUUID().toString().substring(0, 8);
        reg.name = name;
        reg.email = name.toLowerCase() + "@Example.com";
        reg.regid = CDatabase.insertRegistration(reg);
        TEPRegOrder tro = new TEPRegOrder();
        tro.regid = reg.regid;
        tro.orderstatus = status;
        CDatabase.insertRegistrationOrder(tro);
        return reg;
    }

    /**
     * Answers whether any element has the given regid. An element is read as TEPReg when it is one
     * and is otherwise cast to TEPRegOrder, so a list of any other type throws ClassCastException
     * instead of answering false.
     */
    static boolean holds(DefaultListModel<?> list, int regid) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            if ((o instanceof TEPReg ? ((TEPReg) o).regid : ((TEPRegOrder) o).regid) == regid) {
                return true;
            }
        }
        return false;
    }

    @Test
    void statusLevelsApplyToTheNewestOrderOfACode() {
        // Status 0 puts the fresh registration into recentRegOrders(0), while status 1 keeps the
        // other one out.
        TEPReg fresh = register("Fresh", 0);
        TEPReg ready = register("Ready", 1);
        assertTrue(holds(CDatabase.recentRegOrders(0), fresh.regid));
        assertFalse(holds(CDatabase.recentRegOrders(0), ready.regid));
        // A second order for the same regid becomes its newest. Updating the status by code
        // changes that newest order to 2, and getRegistrationOrder answers that row with PKG-B.
        TEPRegOrder second = new TEPRegOrder();
        second.regid = fresh.regid;
        second.packagesString = "PKG-B";
        CDatabase.insertRegistrationOrder(second);
        CDatabase.updateRegOrderStatus(fresh.code, 2);
        assertEquals("PKG-B", CDatabase.getRegistrationOrder(fresh.regid).packagesString);
        assertEquals(2, CDatabase.getRegistrationOrder(fresh.regid).orderstatus);
        assertTrue(holds(CDatabase.recentRegOrders(0), fresh.regid));
        // Inserting a registration whose code is already stored is expected to answer 0 instead of
        // a new regid.
        assertEquals(0, CDatabase.insertRegistration(fresh));
    }

    @Test
    void searchMatchesAnyCaseWithinTheWindow() throws Exception {
        String name = "Win" + UUID.randomUUID().toString().substring(0, 6);
        TEPReg old = register(name, 1);
        // Opens the SQLite file directly and moves the first registration's created time back
        // three days (3 × 86,400,000 ms). The default search window then leaves it out, while a
        // 90-day window still finds it.
        try (var db = DriverManager.getConnection("jdbc:sqlite:bamboo.db")) {
            db.createStatement().executeUpdate("UPDATE registrations SET created = created - 3 * 86400000 WHERE regid = " + old.regid);
        }
        TEPReg today = register(name, 1);
        // The query is upper case and includes part of the email domain, so a match shows the
        // search ignores case and covers the email.
        DefaultListModel<TEPReg> shortSearch = CDatabase.searchRegs(name.toUpperCase() + "@EXAMPLE");
        assertTrue(holds(shortSearch, today.regid));
        assertFalse(holds(shortSearch, old.regid));
        DefaultListModel<TEPReg> longSearch = CDatabase.searchRegs(name.toLowerCase(), 90);
        // The registration made today comes first, so the longer search is expected to list the
        // newest first.
        assertEquals(today.regid, longSearch.get(0).regid);
        assertTrue(holds(longSearch, old.regid));
        // The percent sign is taken literally, not as a wildcard, so "W%n" does not match a name
        // that begins "Win".
        assertFalse(holds(CDatabase.searchRegs("W%n"), today.regid));
    }

    @Test
    void theNewestPreOrderRowIsRead() {
        String code = "P" + UUID.randomUUID().toString().substring(0, 8);
        // A code with no pre-order answers null. Two rows are then stored under one code, and the
        // payload read back is the later one's.
        assertNull(CDatabase.getPreOrderPayload(code));
        CDatabase.insertPreOrder("id-" + code, "m1", code, "purchased", "{\"v\":1}");
        CDatabase.insertPreOrder("id-" + code, "m1", code, "processed", "{\"v\":2}");
        assertEquals("{\"v\":2}", CDatabase.getPreOrderPayload(code));
        assertEquals("id-" + code, CDatabase.getPreOrderByID("id-" + code));
        // After the delete by ID, both the ID lookup and the payload lookup answer null.
        CDatabase.deletePreOrderByID("id-" + code);
        assertNull(CDatabase.getPreOrderByID("id-" + code));
        assertNull(CDatabase.getPreOrderPayload(code));
    }
}
