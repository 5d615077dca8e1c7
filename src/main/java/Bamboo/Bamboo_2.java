/*
 * Starts an HTTP server and routes each request to a page handler by the first segment of its
 * path. main opens the database before it listens, so the tables exist before any request arrives.
 * handle then answers every request: a known section goes to its handler, any other section gets a
 * 404 page, and an exception thrown by a handler is logged and answered with a 500 page.
 */
package Bamboo;

import Common.CDatabase;
import Common.CLog;
import Common.CPrefs;
import Site.ErrorPage;
import Site.Gradorders;
import Site.Registrationorders;

import java.net.InetSocketAddress;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

public class Bamboo_2 implements Container {
    /**
     * CNetwork.exchange sets this flag after each outbound call. It becomes true when any HTTP
     * response arrives and false when the call fails with an IOException.
     */
    public static boolean networkOnline = false;

    public static void main(String[] args) throws Exception {
        CDatabase.connect();
        String portPref = CPrefs.getStringPref("port");
        // CPrefs returns "Not Set!" for a missing key, so an absent port setting gives 8080 and
        // "9090 " gives 9090 after the trim. A non-numeric value makes parseInt throw, and main
        // then stops before it listens.
        int port = portPref.equalsIgnoreCase("Not Set!") ? 8080 : Integer.parseInt(portPref.trim());
        SocketConnection connection = new SocketConnection(new ContainerSocketProcessor(new Bamboo_2()));
        connection.connect(new InetSocketAddress(port));
        System.out.println("Listening on port " + port);
    }

    public void handle(Request request, Response response) {
        String[] segments = request.getPath().getSegments();
        // The section is lowercased before the switch, so "/GradOrders/list" reaches Gradorders. A
        // request for "/" has no segments, so it falls to the 404 branch with an empty section.
        String section = segments.length > 0 ? segments[0].toLowerCase() : "";
        try {
            switch (section) {
                case "registrationorders":
                    Registrationorders.go(request, response);
                    break;
                case "gradorders":
                    Gradorders.go(request, response);
                    break;
                default:
                    ErrorPage.go(404, request, response, "Page not found: " + request.getPath().getPath());
                    break;
            }
        } catch (Exception e) {
            // The handler's exception is logged with the request path and its stack trace before
            // the 500 page is sent.
            CLog.log("Error handling " + request.getPath().getPath() + ": " + e);
            CLog.logStackTrace(e);
            ErrorPage.go(500, request, response, "Server error");
        }
    }
}
