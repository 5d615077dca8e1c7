/*
 * Stores registrations, their orders and downloaded pre-orders in a SQLite file through one shared
 * JDBC connection. The connection is opened lazily, and the schema is created on first use. Every
 * public method is synchronized on the class, so callers take turns on that connection. All
 * statements go through prepare with positional parameters. SQL errors are logged and turned into
 * 0, null, an empty list or a blank object, and are never thrown to the caller.
 */
package Common;

import Bamboo.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.DefaultListModel;

public class CDatabase {
    /**
     * The length of one day in milliseconds. The "created" columns hold System.currentTimeMillis
     * values, so now minus DAY is the start of a 24-hour window.
     */
    private static final long DAY = 86400000L;
    /**
     * Each statement uses IF NOT EXISTS, so running the schema against an existing file keeps its
     * data. registrations.code is UNIQUE, so inserting a code that already exists fails.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS registrations (regid INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE NOT NULL,"
        + " name TEXT, lastname TEXT, email TEXT, phone TEXT, postalcode TEXT, optin INTEGER, streetaddress TEXT,"
        + " dateofbirth TEXT, agerange TEXT, partysize TEXT, childname TEXT, localregistration INTEGER, created INTEGER)",
        "CREATE TABLE IF NOT EXISTS registrationorders (orderid INTEGER PRIMARY KEY AUTOINCREMENT, regid INTEGER,"
        + " packages TEXT, addons TEXT, ordertext TEXT, promocode TEXT, fields TEXT, notes TEXT, subtotal REAL, tax REAL,"
        + " total REAL, discount REAL, fastpass INTEGER, fastpassstatus TEXT, orderstatus INTEGER, santaslap INTEGER DEFAULT 0,"
        + " created INTEGER, updated INTEGER)",
        "CREATE TABLE IF NOT EXISTS preorders (id TEXT, marketid TEXT, code TEXT, status TEXT, payload TEXT, created INTEGER)"
    };
    /**
     * This WHERE fragment picks the highest orderid among the orders whose registration has the
     * given code. When the code has no orders, the subquery yields NULL, orderid = NULL matches no
     * row, and the update changes nothing. The code must be the last bound value.
     */
    private static final String LATEST_ORDER_OF_CODE = "orderid = (SELECT MAX(o.orderid) FROM registrationorders o"
            + " JOIN registrations r ON o.regid = r.regid WHERE r.code = ?)";
    /**
     * The one connection shared by all methods. It stays null until connect succeeds.
     */
    private static Connection conn;

    /**
     * A second call returns at once. If getConnection throws, conn stays null and the next call
     * tries again. If a schema statement throws after that, conn is already set, so later calls
     * return early without rerunning the schema.
     */
    public static synchronized void connect() throws SQLException {
        if (conn != null) {
            return;
        }
        conn = DriverManager.getConnection("jdbc:sqlite:" + Config.DATABASE_FILE);
        try (Statement st = conn.createStatement()) {
            for (String sql : SCHEMA) {
                st.execute(sql);
            }
        }
    }

    /**
     * Binds the values to the ? markers in order, starting at JDBC index 1. It calls connect
     * first, so any query opens the database on its own. The caller must close the returned
     * statement; each caller here does so with try-with-resources.
     */
    private static PreparedStatement prepare(String sql, Object... values) throws SQLException {
        connect();
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    /**
     * Returns the number of changed rows. A SQL error also gives 0, so a caller cannot tell a
     * failure from an update that matched no row.
     */
    private static int update(String sql, Object... values) {
        try (PreparedStatement ps = prepare(sql, values)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            CLog.log("Database error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Reads the first column of the first row, or null when there is no row or the query fails.
     */
    private static String firstString(String sql, Object... values) {
        try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            CLog.log("Database error: " + e.getMessage());
            return null;
        }
    }

    /* ---- registrations ---- */

    public static synchronized int insertRegistration(TEPReg reg) {
        // The booleans are stored as 1 or 0, and created is set to the current time. A duplicate
        // or null code violates the column constraints; that error is logged and the method
        // returns 0.
        try (PreparedStatement ps = prepare("INSERT INTO registrations (code, name, lastname, email, phone, postalcode, optin,"
                + " streetaddress, dateofbirth, agerange, partysize, childname, localregistration, created)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", reg.code, reg.name, reg.lastname, reg.email, reg.phone,
                reg.postalcode, reg.optin ? 1 : 0, reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName,
                reg.localregistration ? 1 : 0, System.currentTimeMillis())) {
            ps.executeUpdate();
            // The generated key is the AUTOINCREMENT regid, which orders use to link back to this
            // registration.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        } catch (SQLException e) {
            CLog.log("Could not save registration " + reg.code + ": " + e.getMessage());
            return 0;
        }
    }

    public static synchronized void updateRegistration(TEPReg reg) {
        // The row is found by code, and neither code nor created changes. An unknown code updates
        // nothing, silently.
        update("UPDATE registrations SET name = ?, lastname = ?, email = ?, phone = ?, postalcode = ?, optin = ?, streetaddress = ?,"
                + " dateofbirth = ?, agerange = ?, partysize = ?, childname = ? WHERE code = ?", reg.name, reg.lastname, reg.email,
                reg.phone, reg.postalcode, reg.optin ? 1 : 0, reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize,
                reg.childName, reg.code);
    }

    /**
     * When no row matches, a new TEPReg comes back rather than null, so callers cannot test for
     * null to detect a missing registration.
     */
    public static synchronized TEPReg getRegistration(String code) {
        DefaultListModel<TEPReg> regs = queryRegs("SELECT * FROM registrations WHERE code = ?", code);
        return regs.isEmpty() ? new TEPReg() : regs.get(0);
    }

    public static synchronized TEPReg getRegistrationFromID(int regid) {
        DefaultListModel<TEPReg> regs = queryRegs("SELECT * FROM registrations WHERE regid = ?", regid);
        return regs.isEmpty() ? new TEPReg() : regs.get(0);
    }

    /**
     * The one-argument form searches registrations created within the last day.
     */
    public static DefaultListModel<TEPReg> searchRegs(String text) {
        return searchRegs(text, 1);
    }

    public static synchronized DefaultListModel<TEPReg> searchRegs(String text, int days) {
        // Backslash is escaped first, then % and _. Doing it in this order keeps the escapes added
        // for % and _ from being doubled. For example, "a_b" becomes "%a\_b%", which matches only
        // a literal underscore inside any longer text. A null text binds NULL, and LIKE NULL is
        // never true, so the result is an empty list.
        String like = text == null ? null : "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        String match = " LIKE ? ESCAPE '\\'";
        // The same pattern is bound five times, once for each searched column. For example, days =
        // 1 keeps rows created at or after now minus 86400000 ms. Newest rows come first, and
        // regid breaks ties between equal timestamps.
        return queryRegs("SELECT * FROM registrations WHERE created >= ? AND (code" + match + " OR name" + match
                + " OR lastname" + match + " OR email" + match + " OR phone" + match + ") ORDER BY created DESC, regid DESC",
                System.currentTimeMillis() - days * DAY, like, like, like, like, like);
    }

    /**
     * Copies each row into a TEPReg; the created column is not read. On a SQL error it logs and
     * returns the rows read so far, so the result is never null.
     */
    private static DefaultListModel<TEPReg> queryRegs(String sql, Object... values) {
        DefaultListModel<TEPReg> regs = new DefaultListModel<>();
        try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TEPReg reg = new TEPReg();
                reg.regid = rs.getInt("regid");
                reg.code = rs.getString("code");
                reg.name = rs.getString("name");
                reg.lastname = rs.getString("lastname");
                reg.email = rs.getString("email");
                reg.phone = rs.getString("phone");
                reg.postalcode = rs.getString("postalcode");
                reg.optin = rs.getInt("optin") == 1;
                reg.streetAddress = rs.getString("streetaddress");
                reg.dateOfBirth = rs.getString("dateofbirth");
                reg.ageRange = rs.getString("agerange");
                reg.partySize = rs.getString("partysize");
                reg.childName = rs.getString("childname");
                reg.localregistration = rs.getInt("localregistration") == 1;
                regs.addElement(reg);
            }
        } catch (SQLException e) {
            CLog.log("Database error: " + e.getMessage());
        }
        return regs;
    }

    /* ---- registration orders ---- */

    public static synchronized void insertRegistrationOrder(TEPRegOrder tro) {
        // One timestamp fills both created and updated, so a new order starts with the two equal.
        long now = System.currentTimeMillis();
        update("INSERT INTO registrationorders (regid, packages, addons, ordertext, promocode, fields, notes, subtotal, tax, total,"
                + " discount, fastpass, fastpassstatus, orderstatus, created, updated) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                tro.regid, tro.packagesString, tro.addonsString, tro.ordertext, tro.promocode, tro.fields, tro.notes, tro.subtotal,
                tro.tax, tro.total, tro.discount, tro.fastpass ? 1 : 0, tro.fastPassStatus, tro.orderstatus, now, now);
    }

    public static synchronized void updateRegistrationOrder(TEPRegOrder tro) {
        // Only packages, addons and ordertext change, and only on the newest order (the highest
        // orderid) of the registration; totals, status and the other fields keep their values.
        update("UPDATE registrationorders SET packages = ?, addons = ?, ordertext = ?, updated = ? WHERE orderid ="
                + " (SELECT MAX(orderid) FROM registrationorders WHERE regid = ?)", tro.packagesString, tro.addonsString,
                tro.ordertext, System.currentTimeMillis(), tro.regid);
    }

    public static synchronized TEPRegOrder getRegistrationOrder(int regid) {
        // Returns the newest order of the registration, or a new TEPRegOrder when it has none.
        DefaultListModel<TEPRegOrder> orders = queryOrders("SELECT * FROM registrationorders WHERE regid = ? ORDER BY orderid DESC LIMIT 1", regid);
        return orders.isEmpty() ? new TEPRegOrder() : orders.get(0);
    }

    public static synchronized void updateRegOrderStatus(String code, int status) {
        // Sets the status on the newest order of the registration with this code and refreshes
        // updated, through LATEST_ORDER_OF_CODE.
        update("UPDATE registrationorders SET orderstatus = ?, updated = ? WHERE " + LATEST_ORDER_OF_CODE, status, System.currentTimeMillis(), code);
    }

    public static synchronized void updateRegOrderSantasLap(String code, int value) {
        // Works the same way as updateRegOrderStatus. It changes santaslap, which recentSantaReg
        // reads back.
        update("UPDATE registrationorders SET santaslap = ?, updated = ? WHERE " + LATEST_ORDER_OF_CODE, value, System.currentTimeMillis(), code);
    }

    public static synchronized DefaultListModel<TEPRegOrder> recentRegOrders(int status) {
        // Orders with the given status created in the last 24 hours, newest first.
        return queryOrders("SELECT * FROM registrationorders WHERE orderstatus = ? AND created >= ? ORDER BY created DESC, orderid DESC",
                status, System.currentTimeMillis() - DAY);
    }

    public static synchronized TEPRegOrder recentSantaReg(int value) {
        // Picks the order with this santaslap value that was updated most recently. Unlike the
        // other single-order getters, it returns null when nothing matches.
        DefaultListModel<TEPRegOrder> orders = queryOrders("SELECT * FROM registrationorders WHERE santaslap = ? ORDER BY updated DESC, orderid DESC LIMIT 1", value);
        return orders.isEmpty() ? null : orders.get(0);
    }

    /**
     * Maps the order columns onto TEPRegOrder; orderid, santaslap and the timestamps are not
     * copied. Like queryRegs, it never returns null.
     */
    private static DefaultListModel<TEPRegOrder> queryOrders(String sql, Object... values) {
        DefaultListModel<TEPRegOrder> orders = new DefaultListModel<>();
        try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TEPRegOrder tro = new TEPRegOrder();
                tro.regid = rs.getInt("regid");
                tro.packagesString = rs.getString("packages");
                tro.addonsString = rs.getString("addons");
                tro.ordertext = rs.getString("ordertext");
                tro.promocode = rs.getString("promocode");
                tro.fields = rs.getString("fields");
                tro.notes = rs.getString("notes");
                tro.subtotal = rs.getDouble("subtotal");
                tro.tax = rs.getDouble("tax");
                tro.total = rs.getDouble("total");
                tro.discount = rs.getDouble("discount");
                tro.fastpass = rs.getInt("fastpass") == 1;
                tro.fastPassStatus = rs.getString("fastpassstatus");
                tro.orderstatus = rs.getInt("orderstatus");
                orders.addElement(tro);
            }
        } catch (SQLException e) {
            CLog.log("Database error: " + e.getMessage());
        }
        return orders;
    }

    /* ---- pre-orders: a pre-order is stored again on each download, the newest row of a code is read ---- */

    public static synchronized void insertPreOrder(String id, String marketid, String code, String status, String payload) {
        // Each call adds a row and never replaces one, so one code can have several rows.
        update("INSERT INTO preorders (id, marketid, code, status, payload, created) VALUES (?, ?, ?, ?, ?, ?)",
                id, marketid, code, status, payload, System.currentTimeMillis());
    }

    public static synchronized String getPreOrderPayload(String code) {
        // rowid rises with each insert, so ordering by it descending gives the payload stored last
        // for the code.
        return firstString("SELECT payload FROM preorders WHERE code = ? ORDER BY rowid DESC LIMIT 1", code);
    }

    public static synchronized String getPreOrderByID(String id) {
        // Returns the id itself when any row has it, and null otherwise, so the result only tells
        // whether the id exists.
        return firstString("SELECT id FROM preorders WHERE id = ? LIMIT 1", id);
    }

    public static synchronized void deletePreOrderByID(String id) {
        // Removes every row carrying this id.
        update("DELETE FROM preorders WHERE id = ?", id);
    }

    public static synchronized void setPreOrderStatus(String code, String status) {
        // Changes the status on every stored row of the code, not only the newest one.
        update("UPDATE preorders SET status = ? WHERE code = ?", status, code);
    }
}
