/*
 * Checks small parsing helpers: JSON lookups that read the first element of an array and answer
 * null on absent or invalid input, taking a scanned code from URLs or padded text, and replacing
 * placeholders in page HTML.
 */
package Common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Site.SiteWorker;

import org.junit.jupiter.api.Test;

class CommonRulesTest {
    @Test
    void jsonReadsTheFirstElementOfAnArrayAndAnswersNullWhenAbsent() {
        String packages = "[{\"code\":\"A\",\"price\":39.99,\"addons\":[{\"code\":\"U\"}]},{\"code\":\"B\"}]";
        // Both array elements have a code, yet A is answered, so lookups read only the first
        // element.
        assertEquals("A", CJson.parseJsonString(packages, "code"));
        assertEquals("39.99", CJson.parseJsonString(packages, "price"));
        assertEquals("[{\"code\":\"U\"}]", CJson.parseJsonArray(packages, "addons"));
        // A null input answers "[]" instead of null.
        assertEquals("[]", CJson.parseJsonArray(null, "addons"));
        assertNull(CJson.parseJsonString("{\"code\":null}", "code"));
        assertNull(CJson.parseJsonString("not json", "code"));
        assertNull(CJson.parseJsonArrayA("{}", "fields"));
        assertNull(CJson.getJsonArray("{\"a\":1}"));
        assertArrayEquals(new String[]{"{\"id\":1}", "{\"id\":2}"}, CJson.getJsonArray("[{\"id\":1},{\"id\":2}]"));
    }

    @Test
    void scannedCodesAreTakenFromUrls() {
        // The code comes from a code= parameter, from the last path segment before a trailing
        // slash, or from the trimmed text.
        assertEquals("AB12", CNetwork.getCodeFromURL("https://shop.example/order?x=1&code=AB12"));
        assertEquals("AB12", CNetwork.getCodeFromURL("https://shop.example/orders/AB12/"));
        assertEquals("AB12", CNetwork.getCodeFromURL("  AB12 "));
    }

    @Test
    void aReplacedPlaceholderStaysReplaced() {
        // Once both placeholders are replaced, a second call with another value finds none and
        // changes nothing. A null value removes the placeholder.
        String page = SiteWorker.replaceContent("cancelaction", "/a", "<a href='<!--cancelaction-->'><!--cancelaction--></a>");
        assertEquals("<a href='/a'>/a</a>", SiteWorker.replaceContent("cancelaction", "/b", page));
        assertEquals("x", SiteWorker.replaceContent("k", null, "x<!--k-->"));
    }
}
