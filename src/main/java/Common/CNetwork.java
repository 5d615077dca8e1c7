/*
 * HTTP helpers for both sides of the server. They read the action, query values and form fields of
 * incoming requests, and they write responses with custom order headers. Outbound calls go through
 * one java.net.http client to services whose base URLs come from settings. Every outbound call
 * passes through exchange, which updates Bamboo_2.networkOnline. The wrapper methods then turn
 * failures into null, "", "[]" or an "Error:" text.
 */
package Common;

import Bamboo.Bamboo_2;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class CNetwork {
    /**
     * The prefix for the custom response header names, giving "ScanReturn" and "Order" headers.
     */
    private static final String HEADER_PREFIX = "PhotoTouch-";
    /**
     * There are 36 symbols, so an 8-character code has 36^8, about 2.8 trillion, possible values.
     */
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();
    /**
     * One client is shared by all calls. Its 10-second limit covers connecting, and exchange adds
     * a 30-second limit for each request.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /* ---- request side ---- */

    public static String getAction(Path path) {
        String[] segments = path.getSegments();
        // Returns the second path segment, so "/gradorders/list" gives "list". A path with fewer
        // segments gives null.
        return segments.length > 1 ? segments[1] : null;
    }

    public static String getHeader(Request request, String name) {
        return request.getValue(name);
    }

    public static String getQuery(String name, Request request) {
        return request.getQuery().get(name);
    }

    public static String getPart(String name, Request request) {
        Part part = request.getPart(name);
        if (part == null) {
            return null;
        }
        try {
            return part.getContent();
        } catch (IOException e) {
            CLog.log("Error reading form field " + name + ": " + e);
            return null;
        }
    }

    public static String getCodeFromURL(String scanned) {
        if (scanned == null) {
            return null;
        }
        String value = scanned.trim();
        // Anything without a URL scheme counts as a bare code and comes back trimmed.
        if (!value.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            return value;
        }
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException e) {
            return value;
        }
        // A "code=" parameter wins and is URL-decoded, so a scanned "...?code=A%20B" gives "A B".
        // Only a parameter named exactly "code" counts.
        if (uri.getRawQuery() != null) {
            for (String param : uri.getRawQuery().split("&")) {
                if (param.startsWith("code=")) {
                    return java.net.URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        // Otherwise the code is the last path segment once trailing slashes are removed, so
        // ".../r/AB12CD/" gives "AB12CD". A URL with no path gives "".
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /* ---- response side ---- */

    public static void send(Response response, String html, int status) {
        send(response, html, "text/html", status);
    }

    private static void send(Response response, String body, String mime, int status) {
        // A handler that already answered would make a second write fail, so a second answer is
        // dropped and logged.
        if (response.isCommitted()) {
            CLog.log("Response already sent, dropping a second answer");
            return;
        }
        try {
            // A null body is sent as empty. The length counts UTF-8 bytes, not characters, so "é"
            // counts as 2. Closing the stream finishes the response.
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            response.setCode(status);
            response.setContentType(mime + "; charset=utf-8");
            response.setContentLength(bytes.length);
            PrintStream out = response.getPrintStream();
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            CLog.log("Error sending response: " + e);
        }
    }

    public static String redirect(String url) {
        // The redirect is done by the browser. The caller sends this script in a normal page, not
        // a 3xx status.
        return "<script>window.location.replace(\"" + url + "\");</script>";
    }

    public static void sendScan(Response response, String html, String returnURL, String mime, int status) {
        // The header must be set before send commits the response.
        response.setValue(HEADER_PREFIX + "ScanReturn", returnURL);
        send(response, html, mime, status);
    }

    public static void sendRegistration(Response response, String html, TEPReg reg, TEPRegOrder tro, String mime, int status) {
        response.setValue(HEADER_PREFIX + "Order", orderHeader(reg, tro));
        send(response, html, mime, status);
    }

    public static void sendGrad(Response response, String html, TEPReg reg, TEPRegOrder tro, String mime, int status) {
        // Sends exactly what sendRegistration sends.
        sendRegistration(response, html, reg, tro, mime, status);
    }

    private static String orderHeader(TEPReg reg, TEPRegOrder tro) {
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("code", reg.code);
        order.put("name", reg.name);
        order.put("lastname", reg.lastname);
        order.put("email", reg.email);
        order.put("packages", tro.packagesString);
        order.put("addons", tro.addonsString);
        order.put("quantity", tro.quantity);
        order.put("total", tro.total);
        // The status falls back to the numeric order status as text when there is no fast pass
        // status.
        order.put("status", tro.fastPassStatus != null ? tro.fastPassStatus : String.valueOf(tro.orderstatus));
        return CJson.toJsonObject(order);
    }

    /* ---- codes ---- */

    public static String generateCode(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        return sb.toString();
    }

    public static String generateUniqueCode() {
        return generateCode(8);
    }

    /* ---- remote services ---- */

    private static HttpResponse<String> exchange(HttpRequest.Builder builder) throws IOException, InterruptedException {
        try {
            // Any HTTP response, including an error status, marks the network online. Only an
            // IOException marks it offline, and an InterruptedException leaves the flag unchanged.
            HttpResponse<String> rsp = client.send(builder.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
            Bamboo_2.networkOnline = true;
            return rsp;
        } catch (IOException e) {
            Bamboo_2.networkOnline = false;
            throw e;
        }
    }

    private static String call(HttpRequest.Builder builder, boolean wantOk) {
        try {
            HttpResponse<String> rsp = exchange(builder);
            // With wantOk set, any status other than 200 is logged and returns null. Without it,
            // the body is returned for any status.
            if (wantOk && rsp.statusCode() != 200) {
                CLog.log("Remote call " + rsp.request().uri() + " answered " + rsp.statusCode());
                return null;
            }
            return rsp.body();
        } catch (Exception e) {
            CLog.log("Remote call failed: " + e);
            return null;
        }
    }

    private static HttpRequest.Builder get(String url) {
        return HttpRequest.newBuilder(URI.create(url)).GET();
    }

    private static String encode(String value) {
        // A null value is encoded as an empty string, so the built URLs never contain "null".
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    public static String FastPassMarkets() {
        return call(get(CPrefs.getStringPref("fastpassurl") + "/markets"), true);
    }

    public static String FastPassMarketData(String externalId, String startAt, String metric) {
        // Failure gives "" here, while FastPassMarkets and FastPassRequest give null.
        String body = call(get(CPrefs.getStringPref("fastpassurl") + "/markets/" + encode(externalId) + "/orders?status=" + encode(metric) + "&start_at=" + startAt), true);
        return body == null ? "" : body;
    }

    public static String FastPassRequest(String code) {
        return call(get(CPrefs.getStringPref("fastpassurl") + "/orders/" + encode(code)), true);
    }

    public static String getGradToken() {
        // Posts the user name and password from settings as a JSON body. It returns the "token"
        // field of the reply, or null when the call fails or the field is missing.
        String login = CJson.toJsonObject(Map.of("username", CPrefs.getStringPref("gradusername"), "password", CPrefs.getStringPref("gradpassword")));
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(CPrefs.getStringPref("gradurl") + "/token"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(login));
        return CJson.parseJsonString(call(post, true), "token");
    }

    public static String getGradOrders(String location, String token, String since) {
        String body = call(get(CPrefs.getStringPref("gradurl") + "/orders?location=" + encode(location) + "&since=" + encode(since))
                .header("Authorization", "Bearer " + token), true);
        // Failure gives "[]", so callers can parse the result as an empty order list.
        return body == null ? "[]" : body;
    }

    public static String releaseSuperSelfie(String code) {
        // Sends a POST with no body. The reply body is returned whatever its status, because
        // wantOk is false.
        return call(HttpRequest.newBuilder(URI.create(CPrefs.getStringPref("superselfieurl") + "/release?code=" + encode(code)))
                .POST(HttpRequest.BodyPublishers.noBody()), false);
    }

    /**
     * The Authorization header is added only when auth is non-empty. The status code is not
     * checked. On failure, ro.response holds the text "Error: " plus the message instead of null.
     */
    public static RequestObject sendSSLGetRequest(RequestObject ro, String auth) {
        try {
            HttpRequest.Builder builder = get(ro.url);
            if (auth != null && !auth.isEmpty()) {
                builder.header("Authorization", auth);
            }
            ro.response = exchange(builder).body();
        } catch (Exception e) {
            ro.response = "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return ro;
    }
}
