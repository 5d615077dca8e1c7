/*
 * Starts the shared test server and checks that the registration orders and grad orders pages each
 * answer 200 with a link to their save or new action. An unknown path must answer 404 with a "Page
 * not found" page. Every failed assertion prints the response body.
 */
package Bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class Bamboo_2Test {
    @Test
    void servesBothSectionsAndA404Page() throws Exception {
        TestServer.start();
        HttpResponse<String> reg = TestServer.get("/registrationorders/");
        assertEquals(200, reg.statusCode());
        assertTrue(reg.body().contains("/registrationorders/save/"), reg.body());
        HttpResponse<String> grad = TestServer.get("/gradorders/");
        assertEquals(200, grad.statusCode());
        assertTrue(grad.body().contains("/gradorders/new/"), grad.body());
        HttpResponse<String> none = TestServer.get("/nothing/");
        assertEquals(404, none.statusCode());
        assertTrue(none.body().contains("Page not found"), none.body());
    }
}
