/*
 * Integration tests that run a stub remote service beside the test server, request routes over
 * HTTP and check what lands in the database and preferences. Each test calls stub first; it serves
 * one JSON document of markets, pre-orders and grad orders and starts the server set to market
 * EXT-1. Codes from code() are random, so rows can be counted per test even when earlier runs left
 * data behind.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.TestServer;
import Common.CDatabase;
import Common.CNetwork;
import Common.CPrefs;
import Common.CProducts;
import Common.TEPShipping;
import Common.TEPrint;
import Common.TEProduct;
import Common.TEPrice;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RemoteServicesTest {
    /**
     * m1 maps to EXT-1, the market the server is started with, and m2 to EXT-2, which the tests
     * use as the foreign market.
     */
    static final String MARKETS = "\"markets\": [{\"id\": \"m1\", \"external_id\": \"EXT-1\"}, {\"id\": \"m2\", \"external_id\": \"EXT-2\"}]";
    /**
     * Millisecond UTC text ending in a literal Z, which Instant.parse reads back, as the fastpass
     * test needs.
     */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    static String ago(long hours) {
        // Truncating to whole seconds keeps the milliseconds at .000, so a time can be parsed and
        // reformatted to the same text.
        return ISO.format(Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(hours, ChronoUnit.HOURS));
    }

    static String code() {
        // "FP" plus the first eight hex characters of a random UUID in upper case gives a
        // ten-character code.
        return "FP" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
    }

    /* a pre-order as the service sends it; extra is added as more fields */
    static String order(String code, String market, String purchasedAt, String extra) {
        // extra goes just before the closing brace, so it must begin with a comma.
        return "{\"id\": \"id-" + code + "\", \"market_id\": \"" + market + "\", \"fastpass\": \"" + code + "\", \"barcode\": {\"text\": \""
                + code + "\"}, \"status\": \"completed\", \"purchased_at\": \"" + purchasedAt + "\", \"customer\": {\"email\": \"ann@example.com\","
                + " \"first_name\": \"Ann\", \"last_name\": \"Lee\", \"phone_number\": \"555\", \"email_opt\": \"in\"}, \"coupon\": {\"code\": \"XMAS\"},"
                + " \"fields\": [], \"packages\": [{\"code\": \"PKG-A\", \"name\": \"Sleigh Set\", \"price\": 39.99, \"addons\": [{\"code\": \"USB\","
                + " \"name\": \"Digital Copy\", \"price\": 10}]}], \"subtotal\": 49.99, \"tax\": 2.5, \"register_total\": 47.49, \"discount\": 5" + extra + "}";
    }

    static void stub(String... orders) throws Exception {
        // G1 is a recent EXT-1 order, G2 is an EXT-1 order with a fixed old date and no zone, and
        // G3 belongs to EXT-2.
        TestServer.startStub("{" + MARKETS + ", \"orders\": [" + String.join(",", orders) + "], \"grad\": {\"username\": \"u\","
                + " \"password\": \"p\", \"orders\": [" + grad("G1", "EXT-1", ago(240)) + "," + grad("G2", "EXT-1", "2022-05-01T00:00:00")
                + "," + grad("G3", "EXT-2", ago(240)) + "]}}");
        // The grad credentials match the stub's username and password.
        TestServer.start("ordersmarketsextid=EXT-1", "gradusername=u", "gradpassword=p", "salestax=0");
    }

    static String grad(String id, String location, String created) {
        return "{\"orderId\": \"" + id + "\", \"externalid\": \"" + location + "\", \"bookingConfirmation\": \"B" + id
                + "\", \"orderStatus\": \"paid\", \"firstName\": \"Eva\", \"createdOn\": \"" + created + "\"}";
    }

    static int rows(String code) throws Exception {
        // COUNT comes back as text and is parsed to an int.
        return Integer.parseInt(TestServer.sql("SELECT COUNT(*) FROM preorders WHERE code = '" + code + "'"));
    }

    @Test
    void fastpassDownloadsTheMarketsOrdersAndRemembersTheNewestTime() throws Exception {
        String older = code(), newer = code(), refunded = code(), other = code();
        // newer is the latest m1 purchase (48 hours ago), since other, though later, is in m2.
        String newerAt = ago(48);
        stub(order(older, "m1", ago(72), ""), order(newer, "m1", newerAt, ", \"processed_at\": \"" + ago(24) + "\""),
                order(refunded, "m1", ago(120), ", \"refunded_at\": \"" + ago(1) + "\""), order(other, "m2", ago(30), ""));
        assertTrue(TestServer.get("/registrationorders/fastpass/").body().contains("Downloaded Pre Orders"));
        assertNotNull(CDatabase.getPreOrderPayload(older));
        // The orders carrying processed_at or refunded_at are each expected to have two rows.
        assertEquals(2, rows(newer));
        assertEquals(2, rows(refunded));
        // Orders from m2 are not downloaded.
        assertNull(CDatabase.getPreOrderPayload(other));
        // Newest purchase plus one second, cut to 23 characters to drop the Z, with colons
        // URL-encoded; 10:00:00.000 becomes 10%3A00%3A01.000.
        String expected = ISO.format(Instant.parse(newerAt).plusSeconds(1)).substring(0, 23).replace(":", "%3A");
        assertEquals(expected, CPrefs.getStringPref("orderslastdownload"));

        TestServer.get("/registrationorders/fastpass/");
        // A second download must not add another row for an already stored order.
        assertEquals(1, rows(older));
    }

    @Test
    void scanReturnFetchesChecksAndStoresAPreOrder() throws Exception {
        String fresh = code(), otherMarket = code(), old = code(), atPos = code();
        // fresh is ten days old, old is about two hundred days old, and atPos is two hours old.
        stub(order(fresh, "m1", ago(240), ""), order(otherMarket, "m2", ago(240), ""), order(old, "m1", ago(24 * 200), ""), order(atPos, "m1", ago(2), ""));
        HttpResponse<String> page = TestServer.get("/registrationorders/scanreturn/?d=" + fresh);
        assertEquals(200, page.statusCode());
        for (String text : List.of("Ann Lee", "Sleigh Set", "Digital Copy", "49.99", "47.49", "completed", "XMAS")) {
            assertTrue(page.body().contains(text), text);
        }
        assertEquals("Ann", CDatabase.getRegistration(fresh).name);
        // The stored total is register_total, not the 49.99 subtotal.
        assertEquals(47.49, CDatabase.getRegistrationOrder(CDatabase.getRegistration(fresh).regid).total);
        assertNotNull(CDatabase.getPreOrderPayload(fresh));

        HttpResponse<String> unknown = TestServer.get("/registrationorders/scanreturn/?d=NOSUCHCODE");
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("Order not found"));
        assertTrue(TestServer.get("/registrationorders/scanreturn/?d=" + otherMarket).body().contains("does not match"));
        assertTrue(TestServer.get("/registrationorders/scanreturn/?d=" + old).body().contains("not found in last 6 months"));
        // An order rejected as too old is not stored.
        assertNull(CDatabase.getPreOrderPayload(old));

        /* from the POS list: only the redirect answers */
        String log = TestServer.logged(() -> {
            String body = TestServer.get("/registrationorders/scanreturn/?d=" + atPos + "&returnloc=poslist").body();
            // From the POS list the page points to posconfirm instead of showing the save form.
            assertTrue(body.contains("posconfirm/?code=" + atPos) && !body.contains("confirmsave"), body);
            return null;
        });
        // The log check confirms the request produced only one response.
        assertFalse(log.contains("Response already sent"), log);
    }

    @Test
    void gradUpdateStoresTheLocationsOrdersWithAKeptToken() throws Exception {
        stub();
        assertTrue(TestServer.get("/gradorders/update/").body().contains("Downloaded Grad Orders"));
        String token = CPrefs.getStringPref("gradtoken");
        assertEquals(40, token.length());
        assertNotNull(CDatabase.getPreOrderPayload("BG1"));
        // G2 is skipped for its old date and G3 for its other location.
        assertNull(CDatabase.getPreOrderPayload("BG2"));
        assertNull(CDatabase.getPreOrderPayload("BG3"));
        TestServer.get("/gradorders/update/");
        // A second update reuses the stored token rather than fetching a new one.
        assertEquals(token, CPrefs.getStringPref("gradtoken"));
        assertEquals(1, rows("BG1"));
    }

    @Test
    void checkoutReleasesAPurchasedSuperSelfie() throws Exception {
        stub();
        String selfie = code();
        TEPrint print = new TEPrint();
        print.printid = "selfie-" + selfie;
        print.imagepath = "selfie.jpg";
        print.quantity = 1;
        print.code = selfie;
        print.product = new TEProduct();
        print.product.plucode = "SELFIE";
        print.product.superselfie = true;
        TEPrice price = new TEPrice();
        price.start = 1;
        price.price = 5.0;
        print.product.price = List.of(price);
        // The cart is saved under the kiosk id used by the checkout on the next line.
        CProducts.saveCartFile(print, "kiosk-9");
        CProducts.checkoutCartItems("kiosk-9", "Ann", new TEPShipping());
        // Checkout has already released the selfie, so a second release reports it.
        assertTrue(CNetwork.releaseSuperSelfie(selfie).contains("already released"));
    }
}
