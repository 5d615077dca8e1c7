/*
 * Drives the /gradorders/ pages through the test server, using one graduation pre-order stored
 * under a random code before each test. The tests cover the code entry and scan pages, the lookup
 * page for local and stored codes, and each order part's details page with its data endpoint and
 * JSON order header. They also cover writing the order file and payments that lower only the photo
 * total.
 */
package Site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Bamboo.TestServer;
import Common.CDatabase;
import Common.CJson;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GradordersTest {
    /**
     * Base path; each request appends a page name and its query.
     */
    static final String G = "/gradorders/";
    /**
     * Random code of the order stored for the current test.
     */
    String code;

    /* a graduation order stored as the update stores it */
    @BeforeEach
    void order() throws Exception {
        TestServer.start();
        code = "B" + UUID.randomUUID().toString().substring(0, 8);
        // The order ID is "id-" plus the code, and the external ID is EXT-1. The payload holds a
        // package and a total for each of gown, merch, frame and photo, which the later tests read
        // back.
        CDatabase.insertPreOrder("id-" + code, "EXT-1", code, "paid", "{\"orderId\": \"id-" + code + "\", \"externalid\": \"EXT-1\","
                + " \"orderStatus\": \"paid\", \"phoneNumber\": \"0400888000\", \"firstName\": \"Eva\", \"lastName\": \"Hart\", \"email\": \"eva@example.com\","
                + " \"institute\": \"Smith & Jones College\", \"regaliaPackage\": \"Gold\", \"gownSize\": \"M\", \"regaliaTotal\": \"120.00\","
                + " \"merchPackage\": \"Bear\", \"merchQTY\": \"1\", \"merchTotal\": \"25.00\", \"framePackage\": \"Oak\", \"frameQTY\": \"2\","
                + " \"frameTotal\": \"60.00\", \"photoPackage\": \"Portrait\", \"photoQTY\": \"3\", \"photoTotal\": \"60.00\"}");
    }

    @Test
    void codeEntryAndScanPage() throws Exception {
        // A plain request gets no scan link. The link appears only with the scan request header,
        // or with a user agent such as PTBrowser/2.
        assertFalse(TestServer.get(G).body().contains("/gradorders/scan/"));
        assertTrue(TestServer.get(G, "PhotoTouch-Scan", "yes").body().contains("/gradorders/scan/"));
        assertTrue(TestServer.get(G, "User-agent", "PTBrowser/2").body().contains("/gradorders/scan/"));
        // The scan page names its return URL in a header, with [code] standing where the scanned
        // code goes.
        assertEquals("/gradorders/scanreturn/?d=[code]", TestServer.get(G + "scan/").headers().firstValue("PhotoTouch-ScanReturn").orElse(""));
    }

    @Test
    void newLocalOrderAndScanReturn() throws Exception {
        /* a code with a quote is stored, found and shown as text */
        String local = "L%22" + code;
        assertTrue(TestServer.get(G + "new/?codef=" + local).body().contains("/gradorders/scanreturn?d=" + local));
        String localPage = TestServer.get(G + "scanreturn/?d=" + local).body();
        assertTrue(localPage.contains("Local Order") && localPage.contains("gown/?code=L&quot;" + code + "\""), localPage);
        // The stored order shows the customer's name, the institute with its ampersand escaped,
        // and the status.
        String page = TestServer.get(G + "scanreturn/?d=" + code).body();
        assertTrue(page.contains("Eva Hart") && page.contains("Smith &amp; Jones College") && page.contains("paid"), page);
        // An unknown code answers 404.
        assertEquals(404, TestServer.get(G + "scanreturn/?d=NOSUCH").statusCode());
    }

    @Test
    void eachPartShowsAndSendsTheOrderHeader() throws Exception {
        // Each row holds a part, its package, and the total the header reports. For example, gown
        // reports 120 although the payload holds "120.00".
        String[][] parts = {{"gown", "Gold", "120"}, {"merch", "Bear", "25"}, {"frame", "Oak", "60"}, {"photo", "Portrait", "60"}};
        for (String[] part : parts) {
            String details = TestServer.get(G + part[0] + "/?code=" + code).body();
            assertTrue(details.contains(part[1]) && details.contains("/gradorders/" + part[0] + "data/?code=" + code), part[0]);
            HttpResponse<String> sent = TestServer.get(G + part[0] + "data/?code=" + code);
            assertTrue(sent.body().contains(part[1]), part[0]);
            // A missing header falls back to "{}", so the lookups answer null and the assertion
            // fails instead of throwing.
            String header = sent.headers().firstValue("PhotoTouch-Order").orElse("{}");
            assertEquals(part[1], CJson.parseJsonString(header, "packages"));
            assertEquals(part[2], CJson.parseJsonString(header, "total"));
            assertEquals("Hart", CJson.parseJsonString(header, "lastname"));
        }
    }

    @Test
    void sendToMacPosWritesTheOrderFile() throws Exception {
        assertTrue(TestServer.get(G + "sendtomacpos/?code=" + code).body().contains("Done!"));
        // The written Order-<code>.json must equal the stored payload exactly.
        assertEquals(CDatabase.getPreOrderPayload(code), Files.readString(Path.of("MacPOS", "Order-" + code + ".json")));
        assertEquals(404, TestServer.get(G + "sendtomacpos/?code=NOSUCH").statusCode());
        // An unknown code answers 404 and writes no file.
        assertFalse(Files.exists(Path.of("MacPOS", "Order-NOSUCH.json")));
    }

    @Test
    void paymentUsedLowersOnlyThePhotoTotalNeverBelowZero() throws Exception {
        // The photo total goes from 60 − 15 = 45. Taking 100 more clamps it at 0, and a further 5
        // keeps it at 0. The frame total keeps its "60.00" text and the phone number keeps its
        // leading zero.
        assertEquals("OK", TestServer.get(G + "paymentused/?code=" + code + "&amount=15&type=photo").body());
        assertEquals(45.0, Double.parseDouble(CJson.parseJsonString(CDatabase.getPreOrderPayload(code), "photoTotal")));
        TestServer.get(G + "paymentused/?code=" + code + "&amount=100&type=photo");
        TestServer.get(G + "paymentused/?code=" + code + "&amount=5&type=photo");
        String payload = CDatabase.getPreOrderPayload(code);
        assertEquals(0.0, Double.parseDouble(CJson.parseJsonString(payload, "photoTotal")));
        assertEquals("60.00", CJson.parseJsonString(payload, "frameTotal"));
        assertEquals("0400888000", CJson.parseJsonString(payload, "phoneNumber"));
    }
}
