/*
 * Sends an error page with the given HTTP status. The page is made of the registration header
 * template, the message escaped as HTML inside a form box, and the footer showing whether the
 * network is online.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CNetwork;
import Common.CSource;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ErrorPage {
    public static void go(int status, Request request, Response response, String message) {
        String data = CSource.getSiteSource("regheader.html");
        data += "<div class=\"formbox\">\n"
                + "    <div class=\"formrow\">\n"
                + "        <div class=\"formtitle\">" + Registrationorders.escapeHtml(message) + "</div>\n"
                + "    </div></div><br>";
        data += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, data, status);
    }
}
