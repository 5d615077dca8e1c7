/*
 * Serves the registration-order pages of the embedded HTTP server: go reads an action from the
 * request path and then renders an HTML page, changes an order's stage, or sends a registration
 * and its order to the client through CNetwork.sendRegistration. Orders move through numeric
 * stages set with CDatabase.updateRegOrderStatus: new local saves and scanned pre-orders start at
 * 0, or at 1 when the orderselfstation pref is off. The elf, photo-station and POS steps set 1, 2
 * and 3, and cancel sets 9. Pre-orders from the remote order service are cached as JSON payloads
 * in the database, either one at a time when a code is scanned or in bulk by downloadPreOrders,
 * which keeps a time cursor in prefs for each status. Pages are built by concatenating site
 * templates and filling their placeholders with SiteWorker.replaceContent; user text goes through
 * escapeHtml and URL values go through encodeParam.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CRegPackage;
import Common.CSource;
import Common.RequestObject;
import Common.TEPReg;
import Common.TEPRegAddon;
import Common.TEPRegGroupProduct;
import Common.TEPRegOrder;
import Common.TEPRegPackage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Every member is static, so the only state shared between requests is the formatter below, along
 * with whatever the database and prefs hold.
 */
public class Registrationorders {
    /**
     * Currency formatter for the JVM default locale. Every price and total on these pages is
     * formatted through it, so changing the locale changes every amount shown.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Single entry point for every /registrationorders/... request. Each case builds its whole
     * response, sends it and returns, so no case runs on into the next. Most pages start from the
     * regheader.html template and end with the site footer.
     */
    public static void go(Request request, Response response) {
        String data = null;

        String action = CNetwork.getAction(request.getPath());
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");
        // The client counts as a scanner when the scan header is "yes" (case-insensitive) or when
        // the User-agent contains the browser marker. A missing header or agent counts as false
        // instead of throwing.
        boolean scan = scanheader == null ? false : scanheader.equalsIgnoreCase("yes");
        boolean ua = useragent == null ? false : useragent.contains("PTBrowser");
        if (!scan && ua) {
            scan = ua;
        }

        // With no action segment in the path, the default case runs, which renders the
        // new-registration form. The action is lowercased so that matching the cases ignores case.
        if (action == null) {
            action = "default";
        }
        action = action.toLowerCase();

        // The common header is loaded before the switch, and most cases append to it. The santa
        // and scan cases overwrite it with a different header template.
        data = CSource.getSiteSource("regheader.html");

        switch (action) {
            // Runs the bulk pre-order download synchronously, so the reply is only sent after all
            // three status windows have been fetched and cached.
            case "fastpass":
                downloadPreOrders();
                data += "Downloaded Pre Orders";
                CNetwork.send(response, data, 200);
                return;
            // Diagnostic page: appends the raw body of a fixed remote XML request to the header,
            // with no escaping.
            case "macpos":
                data += "MacPOS Test<br>";
                data += macPOSTest();
                CNetwork.send(response, data, 200);
                return;
            case "searchldb":
                data += CSource.getSiteSource("searchldb.html");
                data = SiteWorker.replaceContent("reglistcontent", "Enter Search Criteria", data);
                CNetwork.send(response, data, 200);
                return;
            case "searchdt":
                data += searchByDateForm();
                CNetwork.send(response, data, 200);
                return;
            // Only the literal text "results" is added to the header; no search is run here.
            case "resultsdt":
                data += "results";
                CNetwork.send(response, data, 200);
                return;
            // Lists the orders returned by recentRegOrders(0). Each entry links to elfconfirm, and
            // a client-side setRefresh call reloads the list periodically.
            case "elflist":
                data += CSource.getSiteSource("elflist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(0, "elfconfirm"), data);
                data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/elflist/\",10000)</script>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // The search results link to elfconfirm. CANCEL returns to elflist, while FIND MORE
            // still opens the photo-station long search, because displayPhotoListSearch hardcodes
            // that link.
            case "searchelflist":
                data += CSource.getSiteSource("elflist.html");
                String esrchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(esrchqry, "elfconfirm", "elflist"), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // Shows the confirmation view with CONFIRM/CANCEL/RETAKE buttons. The buttons build
            // their URLs from the "elf" prefix: elfdata, elflist and elfretake.
            case "elfconfirm":
                data += CSource.getSiteSource("photostationconfirm.html");
                String eregcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(eregcode, false, "elf"), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(eregcode), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // Confirming at the elf step moves the order to stage 1, which is the level the
            // photo-station list reads. It also sets the santas-lap flag, then pushes the
            // registration and its populated packages to the client.
            case "elfdata":
                String edcode = CNetwork.getQuery("code", request);

                // getRegistration is dereferenced right away, so an unknown code is not guarded
                // here. The registration must exist before its order can be looked up by regid.
                TEPReg etrr = CDatabase.getRegistration(edcode);
                TEPRegOrder etror = CDatabase.getRegistrationOrder(etrr.regid);

                etror.populatePackages();

                data += CSource.getSiteSource("photostationconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(edcode, true, "elf"), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(edcode), data);
                // The stage changes use etrr.code as read from the database rather than the raw
                // query value. The page above was already rendered in its done state, which shows
                // only a DONE button.
                CDatabase.updateRegOrderStatus(etrr.code, 1);
                CDatabase.updateRegOrderSantasLap(etrr.code, 1);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, data, etrr, etror, "text/html", 200);
                return;
            // Photo-station queue: lists the orders returned by recentRegOrders(1). Level 1 is the
            // stage that elfdata and non-self-station saves assign. Entries link to
            // photostationconfirm.
            case "photostationlist":
                data += CSource.getSiteSource("photostationlist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(1), data);
                data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/photostationlist/\",10000)</script>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // A search over registrations by the searchfield query. The long variant below passes
            // a wider argument to searchRegs.
            case "searchphotolist":
                data += CSource.getSiteSource("photostationlist.html");
                String srchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearch(srchqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            case "searchphotolistlong":
                data += CSource.getSiteSource("photostationlist.html");
                String lsrchqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListSearchLong(lsrchqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // The confirmation view before the photo is taken. CONFIRM leads to photostationdata
            // and RETAKE leads to photostationretake.
            case "photostationconfirm":
                data += CSource.getSiteSource("photostationconfirm.html");
                String regcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(regcode), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(regcode), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // Retake sends the same registration and order again, but with the code on the sent
            // object suffixed by "_" and today's ISO date. That gives the client a distinct code
            // for the second session, while the page and the stage-2 update below still use the
            // original rdcode.
            case "photostationretake":
                String tstamp = LocalDate.now().toString();
                String rdcode = CNetwork.getQuery("code", request);

                TEPReg rtrr = CDatabase.getRegistration(rdcode);
                TEPRegOrder rtror = CDatabase.getRegistrationOrder(rtrr.regid);

                // For example, code ABC12 becomes "ABC12_" followed by a yyyy-MM-dd date. Only the
                // in-memory TEPReg is changed here.
                rtrr.code = rdcode + "_" + tstamp;

                rtror.populatePackages();

                data += CSource.getSiteSource("photostationconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(rdcode, true), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(rdcode), data);
                CDatabase.updateRegOrderStatus(rdcode, 2);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, data, rtrr, rtror, "text/html", 200);
                return;
            // Marks the order as photographed (stage 2), which moves it onto the POS list. The
            // order's packages are populated before sendRegistration so that they go out with it.
            case "photostationdata":
                String dcode = CNetwork.getQuery("code", request);

                TEPReg trr = CDatabase.getRegistration(dcode);
                TEPRegOrder tror = CDatabase.getRegistrationOrder(trr.regid);

                tror.populatePackages();

                data += CSource.getSiteSource("photostationconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPhotoListConfirm(dcode, true), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(dcode), data);
                CDatabase.updateRegOrderStatus(trr.code, 2);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, data, trr, tror, "text/html", 200);
                return;
            // Display page for the most recent santa registration. It uses its own header template
            // and reloads itself more often than the list pages do.
            case "santa":
                data = CSource.getSiteSource("regheader-am.html");

                data += displaySantaReg();

                data += CSource.getFooter(Bamboo_2.networkOnline);
                data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/santa/\",5000)</script>";
                CNetwork.send(response, data, 200);
                return;
            // Delegated because the edit form needs the product catalogue and a script that
            // preselects the packages already ordered.
            case "editregorder":
                editRegOrder(request, response, data, scan);
                return;
            // Saves an edited registration and replaces its order from the posted parts. Any
            // exception on the way is caught and turns into an error box with a redirect back to
            // the form.
            case "updateregorder":
                try {
                    TEPReg reg = new TEPReg();
                    String uconfloc = CNetwork.getQuery("confloc", request);
                    reg.code = CNetwork.getPart("code", request);
                    reg.email = CNetwork.getPart("email", request);
                    // The firstname part is used when it is longer than one character; otherwise
                    // the single name field is used. A one-letter first name therefore falls back
                    // to the name field.
                    reg.name = CNetwork.getPart("firstname", request).length() > 1 ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
                    reg.lastname = CNetwork.getPart("lastname", request);
                    reg.phone = CNetwork.getPart("phone", request);
                    reg.postalcode = CNetwork.getPart("postalcode", request);
                    // Opt-in is true only when the part equals "yes" ignoring case; a missing part
                    // gives false.
                    reg.optin = CNetwork.getPart("optin", request) == null ? false : CNetwork.getPart("optin", request).equalsIgnoreCase("yes");
                    reg.streetAddress = CNetwork.getPart("streetaddress", request);
                    reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
                    reg.ageRange = CNetwork.getPart("agerange", request);
                    reg.partySize = CNetwork.getPart("partysize", request);
                    reg.childName = CNetwork.getPart("childname", request);
                    // The CSV copy is written before the database update, so it gets a row even if
                    // the update later fails.
                    Registration.saveRegistrationToCSV(reg);

                    CDatabase.updateRegistration(reg);

                    // The TEPReg built from the form has no regid, so the id is read back by code
                    // to key the replacement order.
                    int updateregid = CDatabase.getRegistration(reg.code).regid;
                    TEPRegOrder tro = new TEPRegOrder();
                    tro.regid = updateregid;
                    tro.packagesString = CNetwork.getPart("orderedpackages", request);
                    tro.addonsString = CNetwork.getPart("orderedaddons", request);
                    tro.ordertext = CNetwork.getPart("ordertext", request);
                    CDatabase.updateRegistrationOrder(tro);
                    tro.populatePackages();
                    tro.populateAddons();

                    // When the edit came from a confirm screen, a redirect back to it is added for
                    // that code. The confirmation page is still appended after it.
                    if (uconfloc != null && uconfloc.length() > 1) {
                        if (uconfloc.equalsIgnoreCase("photostation")) {
                            data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + encodeParam(reg.code), 10);
                        } else if (uconfloc.equalsIgnoreCase("pos")) {
                            data += SiteWorker.redirect("/registrationorders/posconfirm/?code=" + encodeParam(reg.code), 10);
                        }
                    }

                    data += CSource.getSiteSource("regorderconfirm.html");
                    // The confirmation total is recomputed from the package and addon prices that
                    // were just populated, not from any stored total.
                    data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
                    data = SiteWorker.replaceContent("regcode", escapeHtml(reg.code), data);

                } catch (Exception ex) {
                    // The exception and its stack trace are logged; the user sees only a generic
                    // message.
                    CLog.log(ex.toString());
                    CLog.logStackTrace(ex);
                    data += "<div class=\"formbox\">\n"
                            + "    <div class=\"formrow\">\n"
                            + "        <div class=\"formtitle\">\n"
                            + "            There was an error saving your registration data.  Please try again.\n"
                            + "        </div>\n"
                            + "    </div></div><br>";
                    data += SiteWorker.redirect("/registrationorders", 5000);
                }
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;

            // POS queue: lists the orders returned by recentRegOrders(2), the stage that
            // photostationdata assigns. Entries link to posconfirm.
            case "poslist":
                data += CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListRegs(), data);
                data += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationorders/poslist/\",10000)</script>";
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            case "searchposlist":
                data += CSource.getSiteSource("poslist.html");
                String posqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearch(posqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            case "searchposlistlong":
                data += CSource.getSiteSource("poslist.html");
                String aposqry = CNetwork.getQuery("searchfield", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListSearchLong(aposqry), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // Shows the order with CANCEL, CONFIRM or KIOSK, and EDIT buttons. It reuses the
            // poslist template.
            case "posconfirm":
                data += CSource.getSiteSource("poslist.html");
                String pregcode = CNetwork.getQuery("code", request);
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pregcode), data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            // Final POS step. It loads the registration and order, fills in packages if needed,
            // sets the paid amount, marks the order stage 3, and then either redirects to a search
            // page or sends the registration to the client.
            case "posdata":
                String pcode = CNetwork.getQuery("code", request);

                TEPReg trrp = CDatabase.getRegistration(pcode);
                TEPRegOrder trop = CDatabase.getRegistrationOrder(trrp.regid);

                trop.populatePackages();
                trop.populateAddons();
                // An order saved with no package codes, such as a scanned pre-order whose codes
                // were not stored, falls back to the packages in the cached pre-order JSON for
                // this code.
                if (trop.packages == null || trop.packages.isEmpty()) {
                    String rawFPResponse = CDatabase.getPreOrderPayload(pcode);
                    String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
                    if (rawFPResponse != null) {
                        trop.populatePackages(packagestext);
                        trop.populateAddons(packagestext);
                    }
                }

                // confirmOrderAmount never returns a negative value, so this always overwrites
                // total. The result is 0 when there is no cached payload or the payload is not
                // completed, and register_total when it is completed.
                double chckamt = confirmOrderAmount(request);
                if (!(chckamt < 0)) {
                    trop.total = chckamt;
                }

                data += CSource.getSiteSource("poslist.html");
                data = SiteWorker.replaceContent("reglistcontent", displayPOSListConfirm(pcode, true), data);
                // The stage is set to 3 before the routing below, so every branch leaves the order
                // marked as done at the POS.
                CDatabase.updateRegOrderStatus(trrp.code, 3);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                // The postlistkiosk pref picks the destination. "->Kiosk", "->Kiosk2" and
                // "->Standard Mode" each redirect to their search with the code as the query. Any
                // other value sends the registration itself. The built page is used only in that
                // last branch.
                if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Kiosk")) {
                    String kdata = CNetwork.redirect("/kiosk/search/?search=" + encodeParam(pcode));
                    CNetwork.send(response, kdata, 200);
                    return;
                } else if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Kiosk2")) {
                    String kdata = CNetwork.redirect("/kiosk2/search/?search=" + encodeParam(pcode));
                    CNetwork.send(response, kdata, 200);
                    return;
                } else if (CPrefs.getStringPref("postlistkiosk").equalsIgnoreCase("->Standard Mode")) {
                    String kdata = CNetwork.redirect("/search/?search=" + encodeParam(pcode));
                    CNetwork.send(response, kdata, 200);
                    return;
                } else {
                    CNetwork.sendRegistration(response, data, trrp, trop, "text/html", 200);
                    return;
                }

            // New registration from the default form; see goSave for how the code is assigned.
            case "save":
                goSave(request, response, data);
                return;

            case "confirmsave":
                data += "<div class=\"formbox\">\n"
                        + "    <div class=\"formrow\">\n"
                        + "        <div class=\"formtitle\">\n"
                        + "            Registration Saved!\n"
                        + "        </div>\n"
                        + "    </div></div><br>";
                data += SiteWorker.redirect("/registrationorders", 5000);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;

            // Sets stage 9 for the given code without checking that it exists, then shows a
            // message and redirects to the form.
            case "cancel":
                String code = CNetwork.getQuery("code", request);
                CDatabase.updateRegOrderStatus(code, 9);

                data += "<div class=\"formbox\">\n"
                        + "    <div class=\"formrow\">\n"
                        + "        <div class=\"formtitle\">\n"
                        + "            Registration Cancelled!\n"
                        + "        </div>\n"
                        + "    </div></div><br>";
                data += SiteWorker.redirect("/registrationorders", 5000);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;

            case "addnote":
                data += CSource.getSiteSource("addnoteform.html");
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;

            // Sends the scanner page together with a return URL. "[code]" in it is a placeholder
            // that the client fills with the scanned value before calling scanreturn.
            case "scan":
                data = CSource.getSiteSource("header.html");
                data += CSource.getSiteSource("scan.html");
                String returnURL = "/registrationorders/scanreturn/?d=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html", 200);
                return;

            // A bare API call. It writes the status straight to the cached pre-order and replies
            // with plain "OK", without the header that was built into data.
            case "updatepreorderstatus":
                String preordercode = CNetwork.getQuery("code", request);
                String status = CNetwork.getQuery("status", request);

                CDatabase.setPreOrderStatus(preordercode, status);

                CNetwork.send(response, "OK", 200);
                return;

            // Turns a scanned pre-order code into a local registration and order. The cached
            // payload is used when present; otherwise the order is fetched remotely, checked
            // against this location's market and purchase date, and cached. The customer and order
            // data then become a new registration.
            case "scanreturn":
                TEPReg nreg = new TEPReg();
                data = CSource.getSiteSource("header.html");
                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));

                String rawFPResponse = "";
                String barcodeRaw = "";
                String customerRaw = "";
                String couponRaw = "";
                String fieldsRaw = "";
                String orderstatus = "none";

                boolean marketfound = false;
                boolean nomatchingmarket = true;

                try {
                    String checkcode = CNetwork.getQuery("d", request);
                    // The scan may hold a whole URL, so only the code part is kept for the
                    // lookups.
                    checkcode = CNetwork.getCodeFromURL(checkcode);

                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);
                    // A payload of 10 characters or fewer counts as missing. In that case the
                    // order is fetched remotely, and only this remote path runs the market and age
                    // checks.
                    if (rawFPResponse == null || rawFPResponse.length() <= 10) {
                        rawFPResponse = CNetwork.FastPassRequest(checkcode);
                        orderstatus = CJson.parseJsonString(rawFPResponse, "status");

                        String ordermarketid = CJson.parseJsonString(rawFPResponse, "market_id");

                        // The full market list is fetched on every remote lookup. A null list goes
                        // to the else branch, which throws and ends in the generic not-found page.
                        String mrawFPResponse = CNetwork.FastPassMarkets();
                        String[] markets = CJson.getJsonArray(mrawFPResponse);
                        String marketextid = null;
                        if (markets != null) {
                            nomatchingmarket = true;
                            for (String market : markets) {
                                marketextid = CJson.parseJsonString(market, "external_id");
                                // Every market must carry an external_id. A single market without
                                // one stops the whole scan with a 404, even if a later market
                                // would match.
                                if (marketextid == null) {
                                    String rsperr = "Order Status Error (Null Market ID)";
                                    ErrorPage.go(404, request, response, rsperr);
                                    return;
                                }
                                // The pref is compared to external_id as is, ignoring case;
                                // hyphens are not stripped here. Several markets may share the
                                // external id, and any one whose id equals the order's market_id
                                // clears nomatchingmarket.
                                if (CPrefs.getStringPref("ordersmarketsextid").equalsIgnoreCase(marketextid)) {
                                    marketfound = true;
                                    if (ordermarketid.equalsIgnoreCase(CJson.parseJsonString(market, "id"))) {
                                        nomatchingmarket = false;
                                    }
                                }
                            }

                            // Thrown rather than answered directly, so it reaches the catch below
                            // and the user sees the generic "Order not found" message.
                            if (!marketfound) {
                                String rsperr = "Order Status Error (Market Not Found)";
                                throw new Exception(rsperr);
                            }

                            if (nomatchingmarket) {
                                String rsperr = "Order Status Error (Order market id does not match: " + ordermarketid + ")";
                                ErrorPage.go(404, request, response, rsperr);
                                return;
                            }

                            if (!orderstatus.equalsIgnoreCase("completed")) {
                            }
                            // purchased_at is parsed as an ISO date-time and only its date part is
                            // kept. A missing or malformed value throws into the catch and becomes
                            // "Order not found".
                            String updatedAt = CJson.parseJsonString(rawFPResponse, "purchased_at");
                            DateTimeFormatter format = DateTimeFormatter.ISO_DATE_TIME;
                            LocalDate orderDate = LocalDate.parse(updatedAt, format);
                            LocalDate sixMonthsAgo = LocalDate.now().minusMonths(6);

                            // Orders purchased more than six months before today's date are
                            // refused. One purchased exactly on the boundary date passes, because
                            // isBefore is strict.
                            if (orderDate.isBefore(sixMonthsAgo)) {
                                String rsperr = "Error locating order: Order not found in last 6 months";
                                ErrorPage.go(404, request, response, rsperr);
                                return;
                            }

                            barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
                            customerRaw = CJson.parseJsonString(rawFPResponse, "customer");

                            couponRaw = CJson.parseJsonString(rawFPResponse, "coupon");
                            fieldsRaw = CJson.parseJsonString(rawFPResponse, "fields");

                            CLog.log("Retrieved remote data");

                            // The order is cached with its barcode text and status, so the next
                            // scan of the same code takes the local branch.
                            CDatabase.insertPreOrder(checkcode, ordermarketid, CJson.parseJsonString(barcodeRaw, "text"), CJson.parseJsonString(rawFPResponse, "status"), rawFPResponse);

                        } else {
                            String rsperr = "Order Status Error (Unable to find Markets)";
                            CLog.log(rsperr);
                            throw new Exception(rsperr);
                        }
                    } else {
                        // Local path: fields are read from the cached JSON with no market or date
                        // check, since those checks ran when it was cached or downloaded.
                        barcodeRaw = CJson.parseJsonString(rawFPResponse, "barcode");
                        customerRaw = CJson.parseJsonString(rawFPResponse, "customer");
                        orderstatus = CJson.parseJsonString(rawFPResponse, "status");

                        couponRaw = CJson.parseJsonString(rawFPResponse, "coupon");
                        fieldsRaw = CJson.parseJsonString(rawFPResponse, "fields");

                        CLog.log("Retrieved local data");
                    }
                } catch (Exception e) {
                    // Every failure in the lookup, whether network, JSON, date or the thrown
                    // market errors, ends here as a 404 with the same message. The exception
                    // itself is not logged.
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response, rsperr);
                    return;
                }

                //successful order retrieval
                nreg.code = CJson.parseJsonString(rawFPResponse, "fastpass");

                //customer object
                nreg.email = CJson.parseJsonString(customerRaw, "email");
                // The customer object supplies the name, contact details and opt-in. The child
                // name and age come later from the raw fields JSON.
                nreg.name = CJson.parseJsonString(customerRaw, "first_name");
                nreg.lastname = CJson.parseJsonString(customerRaw, "last_name");
                nreg.phone = CJson.parseJsonString(customerRaw, "phone_number");
                // Opt-in is true only when email_opt is "in" ignoring case.
                nreg.optin = CJson.parseJsonString(customerRaw, "email_opt").equalsIgnoreCase("in");

                Registration.saveRegistrationToCSV(nreg);

                // An id of 0 means the insert failed. The message blames a duplicate code, which
                // is what happens when the same pre-order is scanned twice.
                int newregid = CDatabase.insertRegistration(nreg);
                if (newregid == 0) {
                    //there was an error saving the record
                    data += "<div class=\"formbox\">\n"
                            + "    <div class=\"formrow\">\n"
                            + "        <div class=\"formtitle\">\n"
                            + "            There was an error saving your registration data (Duplicate Code).\n"
                            + "        </div>\n"
                            + "    </div></div><br>";

                    data += SiteWorker.redirect("/registrationorders", 5000);
                    data += CSource.getFooter(Bamboo_2.networkOnline);
                    CNetwork.send(response, data, 200);
                    return;
                }

                TEPRegOrder tro = new TEPRegOrder();
                tro.regid = newregid;
                // The packages array is taken from the payload, and the addons array is read from
                // inside that packages text.
                String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
                String addonstext = CJson.parseJsonArray(packagestext, "addons");

                String plucode = CJson.parseJsonString(packagestext, "code");

                String promocode = CJson.parseJsonString(couponRaw, "code");
                String fields = CJson.parseJsonString(rawFPResponse, "fields"); //for childname/age

                // Addon text of 7 characters or fewer is treated as empty, which leaves the addon
                // code string empty.
                String aplucode = addonstext.length() > 7 ? CJson.parseJsonString(addonstext, "code") : "";

                //insert regOrder (then packages and addons)
                tro.packagesString = plucode;
                tro.addonsString = aplucode;

                // Packages and addons are built from the JSON itself rather than from the single
                // code strings stored above, so the confirmation shows every item the payload
                // lists.
                tro.populatePackages(packagestext);
                tro.populateAddons(packagestext);
                // The amounts are parsed as doubles straight from the payload. A missing field
                // makes parseDouble throw outside the lookup try.
                tro.subtotal = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "subtotal"));
                tro.tax = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "tax"));
                tro.total = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total"));
                tro.discount = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "discount"));
                tro.fastPassStatus = orderstatus;

                tro.promocode = promocode;
                tro.fields = fields;

                tro.orderstatus = 0;
                tro.fastpass = true;
                // Unless the remote status is "completed", subtotal, tax and total are zeroed, so
                // an unpaid pre-order never records a paid amount. The discount is kept.
                if (!orderstatus.equalsIgnoreCase("completed")) {
                    //unpaid order, set value to 0
                    tro.subtotal = 0;
                    tro.tax = 0;
                    tro.total = 0;
                }

                // This guard is always met here, since an id of 0 already returned above.
                if (tro.regid > 0) {
                    CDatabase.insertRegistrationOrder(tro);
                }
                CLog.log("RegistrationOrder inserted for code: " + nreg.code);

                // Without a self station, orders skip stage 0 and go straight into the
                // photo-station queue (stage 1).
                if (!CPrefs.getBooleanPref("orderselfstation")) {
                    CDatabase.updateRegOrderStatus(nreg.code, 1);
                }

                // Scans started from a list page bounce back to that list's confirm screen for the
                // new code. Any other value, or no value, shows the order confirmation with opt-in
                // controls.
                String saveloc = CNetwork.getQuery("returnloc", request);
                if (saveloc != null) {
                    if (saveloc.equalsIgnoreCase("photostationlist")) {
                        data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + encodeParam(nreg.code), 100);
                        data += CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, data, 200);
                        return;
                    } else if (saveloc.equalsIgnoreCase("poslist")) {
                        data += SiteWorker.redirect("/registrationorders/posconfirm/?code=" + encodeParam(nreg.code), 100);
                        data += CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, data, 200);
                        return;
                    }
                }

                // The opt-in block is shown or hidden by the optin pref, marked required by
                // optinreq, and pre-checked from the customer's opt-in.
                data += CSource.getSiteSource("regorderconfirm.html");
                data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(nreg, tro), data);
                data = SiteWorker.replaceContent("regcode", escapeHtml(nreg.code), data);
                data = SiteWorker.replaceContent("optinview", CPrefs.getBooleanPref("optin") ? "block;" : "none;", data);
                data = SiteWorker.replaceContent("optintext", CPrefs.getStringPref("optintext"), data);
                data = SiteWorker.replaceContent("optinrequired", CPrefs.getBooleanPref("optinreq") ? "true" : "false", data);
                data = SiteWorker.replaceContent("optinchecked", nreg.optin ? "CHECKED" : "", data);

                CNetwork.send(response, data, 200);
                return;

            // Renders the blank registration form with the package catalogue. The form posts to
            // save and carries returnloc along.
            default:
                TEPReg reg = new TEPReg();
                String returnloc = CNetwork.getQuery("returnloc", request);
                // A single space stands in for a missing returnloc, so the save URL always carries
                // the parameter. After URL decoding, goSave reads it back as " ", which matches
                // neither list name.
                if (returnloc == null) {
                    returnloc = " ";
                }

                // Groups of packages from the catalogue. A group named "_addons" holds the addons,
                // and the render helpers split groups on that name.
                DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();

                data += Registration.getRegForm(reg, scan, false, CPrefs.getBooleanPref("manualcode"), true);
                data = SiteWorker.replaceContent("registrationaction", "/registrationorders/save/?returnloc=" + encodeParam(returnloc), data);
                data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
                data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);
                data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);
                // The template is told whether any product groups exist at all, so it can hide the
                // ordering part of the form.
                if (regGroupProductList.size() > 0) {
                    data = SiteWorker.replaceContent("regorderbool", "true", data);
                } else {
                    data = SiteWorker.replaceContent("regorderbool", "false", data);
                }
                switch (returnloc) {
                    case "photostationlist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationlist", data);
                    case "poslist":
                        data = SiteWorker.replaceContent("cancelaction", "/registrationorders/poslist", data);
                        break;
                    default:
                        break;
                }
                data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
                data += CSource.getSiteSource("registration_orders_fastpass.html");
                // The fastpass search block is appended after the form, and the enablesearch pref
                // decides whether it is shown.
                data = SiteWorker.replaceContent("hidesearch", CPrefs.getBooleanPref("enablesearch") ? "normal;" : "none;", data);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
        }
    }

    /**
     * Makes an SSL GET request to a fixed remote XML address and returns the response body; used
     * only by the macpos diagnostic action.
     */
    private static String macPOSTest() {
        RequestObject ro = new RequestObject();
        ro.url = "https://skyepos.com/v1/xml/PKG349068726.xml";
        ro = CNetwork.sendSSLGetRequest(ro, "");
        return ro.response;
    }

    /**
     * Gives the amount to record for a POS-confirmed order from the cached pre-order payload. It
     * returns 0 when there is no payload (10 characters or fewer) or its status is not
     * "completed", and register_total otherwise.
     */
    private static double confirmOrderAmount(Request request) {
        double amount = 0;
        String checkcode = CNetwork.getQuery("code", request);

        String rawFPResponse = CDatabase.getPreOrderPayload(checkcode);
        if (rawFPResponse != null && rawFPResponse.length() > 10) {
            String orderstatus = CJson.parseJsonString(rawFPResponse, "status");
            amount = 0;

            CLog.log("Retrieved local data");

            // A payload with no status makes orderstatus null, and this call then throws to the
            // caller.
            if (!orderstatus.equalsIgnoreCase("completed")) {
                return amount;
            }
            amount = Double.parseDouble(CJson.parseJsonString(rawFPResponse, "register_total"));
        }

        return amount;
    }

    /**
     * Renders the registration form prefilled from the stored registration and order. The form
     * posts to updateregorder, and confloc tells it which confirm screen to return to.
     */
    static private void editRegOrder(Request request, Response response, String data, Boolean scan) {
        String ecode = CNetwork.getQuery("code", request);
        String confloc = CNetwork.getQuery("confloc", request);

        TEPReg trre = CDatabase.getRegistration(ecode);
        DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();

        TEPRegOrder etro = CDatabase.getRegistrationOrder(trre.regid);
        // The order is attached to the registration so that getRegForm can prefill the order
        // fields.
        trre.tro = etro;
        data += Registration.getRegForm(trre, scan, false, false);

        data = SiteWorker.replaceContent("registrationaction", "/registrationorders/updateregorder/?confloc=" + encodeParam(confloc), data);
        data = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), data);
        data = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), data);
        if (regGroupProductList.size() > 0) {
            data = SiteWorker.replaceContent("regorderbool", "true", data);
        } else {
            data = SiteWorker.replaceContent("regorderbool", "false", data);
        }
        // CANCEL goes back to the matching confirm screen for this code; with no recognised
        // confloc it goes to the blank form.
        if (confloc != null && confloc.equalsIgnoreCase("photostation")) {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/photostationconfirm/?code=" + encodeParam(ecode), data);
        } else if (confloc != null && confloc.equalsIgnoreCase("pos")) {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/posconfirm/?code=" + encodeParam(ecode), data);
        } else {
            data = SiteWorker.replaceContent("cancelaction", "/registrationorders/", data);
        }
        data = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), data);
        // The preselection script has to come after the product buttons, because it calls
        // selectPackage on elements those buttons create.
        data += setPackages(regGroupProductList, etro);

        data += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, data, 200);
    }

    /**
     * Inserts a new local registration and its order from the form parts. It then redirects to a
     * list's confirm screen or shows a confirmation page. Exceptions anywhere lead to a generic
     * error box and a redirect to the form.
     */
    static private void goSave(Request request, Response response, String data) {
        try {
            TEPReg reg = new TEPReg();

            boolean gotcode = false;

            String newcode = "";
            // With manualcode on, the code typed into the form is used as is, and uniqueness is
            // left to insertRegistration.
            if (CPrefs.getBooleanPref("manualcode")) {
                newcode = request.getPart("code").getContent();
            } else {
                // Generates codes until one is not already in use. A code counts as taken when a
                // registration with a non-null code is found. Each clash waits half a second
                // before the next try.
                while (!gotcode) {
                    newcode = CNetwork.generateUniqueCode();

                    TEPReg treg = CDatabase.getRegistration(newcode);
                    if (treg != null && treg.code != null) {
                        Thread.sleep(500);
                        continue;
                    }
                    gotcode = true;
                    CLog.log("Have code: " + newcode);
                }
            }
            // The returnloc query set by the form action, normally a single space when no list
            // page started the save.
            String saveloc = CNetwork.getQuery("returnloc", request);

            reg.code = newcode;
            reg.email = CNetwork.getPart("email", request);
            reg.name = CNetwork.getPart("firstname", request).length() > 1 ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
            reg.lastname = CNetwork.getPart("lastname", request);
            reg.phone = CNetwork.getPart("phone", request);
            reg.postalcode = CNetwork.getPart("postalcode", request);
            reg.optin = CNetwork.getPart("optin", request) == null ? false : CNetwork.getPart("optin", request).equalsIgnoreCase("yes");
            reg.streetAddress = CNetwork.getPart("streetaddress", request);
            reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
            reg.ageRange = CNetwork.getPart("agerange", request);
            reg.partySize = CNetwork.getPart("partysize", request);
            reg.childName = CNetwork.getPart("childname", request);
            // Marks the record as entered at this site. The list views show such records with the
            // dark button style.
            reg.localregistration = true;
            Registration.saveRegistrationToCSV(reg);

            // A failed insert returns 0 and is reported as a duplicate email.
            int newregid = CDatabase.insertRegistration(reg);
            if (newregid == 0) {
                //there was an error saving the record
                data += "<div class=\"formbox\">\n"
                        + "    <div class=\"formrow\">\n"
                        + "        <div class=\"formtitle\">\n"
                        + "            There was an error saving your registration data (Duplicate Email).\n"
                        + "        </div>\n"
                        + "    </div></div><br>";

                data += SiteWorker.redirect("/registrationorders", 5000);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            }

            TEPRegOrder tro = new TEPRegOrder();
            tro.regid = newregid;
            tro.packagesString = CNetwork.getPart("orderedpackages", request);
            tro.addonsString = CNetwork.getPart("orderedaddons", request);
            tro.ordertext = CNetwork.getPart("ordertext", request);
            // Every new order starts at stage 0; the step below moves it to stage 1 when there is
            // no self station.
            tro.orderstatus = 0;
            if (tro.regid > 0) {
                CDatabase.insertRegistrationOrder(tro);
            }
            CLog.log("RegistrationOrder inserted for code: " + newcode);

            if (!CPrefs.getBooleanPref("orderselfstation")) {
                CDatabase.updateRegOrderStatus(reg.code, 1);
            }

            // saveloc is used without a null check, so a direct POST without returnloc throws and
            // ends in the generic error box.
            if (saveloc.equalsIgnoreCase("photostationlist")) {
                data += SiteWorker.redirect("/registrationorders/photostationconfirm/?code=" + encodeParam(reg.code), 100);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            } else if (saveloc.equalsIgnoreCase("poslist")) {
                data += SiteWorker.redirect("/registrationorders/posconfirm/?code=" + encodeParam(reg.code), 100);
                data += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                return;
            }

            // Populating happens only on the confirmation path, because the redirects above don't
            // show the order.
            tro.populatePackages();
            tro.populateAddons();

            data += CSource.getSiteSource("regorderconfirm.html");
            data = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), data);
            data = SiteWorker.replaceContent("regcode", escapeHtml(reg.code), data);
            data = SiteWorker.replaceContent("optinview", CPrefs.getBooleanPref("optin") ? "block;" : "none;", data);
            data = SiteWorker.replaceContent("optintext", CPrefs.getStringPref("optintext"), data);
            data = SiteWorker.replaceContent("optinrequired", CPrefs.getBooleanPref("optinreq") ? "true" : "false", data);
            data = SiteWorker.replaceContent("optinchecked", reg.optin ? "CHECKED" : "", data);

        } catch (Exception ex) {
            CLog.log(ex.toString());
            CLog.logStackTrace(ex);
            data += "<div class=\"formbox\">\n"
                    + "    <div class=\"formrow\">\n"
                    + "        <div class=\"formtitle\">\n"
                    + "            There was an error saving your registration data.  Please try again.\n"
                    + "        </div>\n"
                    + "    </div></div><br>";
            data += SiteWorker.redirect("/registrationorders", 5000);
        }
        data += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, data, 200);
    }

    /**
     * Builds the child/wish panel for the most recent santa registration. Children come from the
     * registration, or from the order's fields JSON when none are stored. Any failure, including
     * no record, yields the text "Error: No Records Found".
     */
    private static String displaySantaReg() {
        String rsp = "";
        try {
            TEPRegOrder tro = CDatabase.recentSantaReg(1);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);

            if (tr.childName == null || tr.childName.length() < 2) {

                // fields is stored as a bare JSON array, so it is wrapped in an object to be read
                // as the "fields" array.
                String[] tempfields = CJson.parseJsonArrayA("{\"fields\":" + tro.fields + "}", "fields");
                if (tempfields.length > 0) {
                    for (String tempfield : tempfields) {
                        String tempask = CJson.parseJsonString(tempfield, "ask");
                        // Only the field whose ask matches that question text exactly, ignoring
                        // case, supplies child data.
                        if (tempask.equalsIgnoreCase("What is your child's name")) {
                            String[] tempvalues = CJson.parseJsonArrayA(tempfield, "value");
                            String kid = "";
                            String age = "";
                            String wish = "";
                            if (tempvalues.length > 0) {
                                // The values are joined with ';'. For children Ann aged 5 and Bo
                                // aged 3, kid becomes "Ann;Bo", age becomes "5;3" and wish becomes
                                // " - ; - ", so each split below yields two aligned entries.
                                for (String tempvalue : tempvalues) {
                                    if (kid.length() > 1) {
                                        kid += ";";
                                    }
                                    if (age.length() > 0) {
                                        age += ";";
                                    }
                                    if (wish.length() > 1) {
                                        wish += ";";
                                    }
                                    kid += CJson.parseJsonString(tempvalue, "first_name");
                                    age += CJson.parseJsonString(tempvalue, "age");
                                    wish += " - ";
                                }

                                tr.childName = kid;
                                tr.ageRange = age;
                                tro.ordertext = wish;
                            }
                        }
                    }
                }
            }

            rsp += "<h5 class=\"title\">" + escapeHtml(tr.name) + "</h5>";
            rsp += "<div class=\"copy clearfix\">";

            // The three lists are split on ';' and indexed together, so ages and wishlists need at
            // least as many entries as kids. Otherwise the index fails and the error text is
            // returned.
            String[] kids = tr.childName.split(";");
            String[] ages = tr.ageRange.split(";");
            String[] wishlists = tro.ordertext.split(";");
            // The children are rendered only when the childname pref is on.
            if (CPrefs.getBooleanPref("childname") && kids.length > 0) {
                for (int i = 0; i < kids.length; i++) {
                    rsp += "<div class=\"child\">\n"
                            + "\t\t\t\t\t<h4>" + escapeHtml(kids[i]) + ", " + escapeHtml(ages[i]) + "</h4>\n"
                            + "\t\t\t\t\t<hr>\n"
                            + "\t\t\t\t\t<ol>\n"
                            + "\t\t\t\t\t\t<li>" + escapeHtml(wishlists[i]).replace(",", "</li><li>") + "</li>\n"
                            + "\t\t\t\t\t</ol>\n"
                            + "\t\t\t\t</div>";
                }
            }
            rsp += "</div>";

        } catch (Exception e) {
            return "Error: No Records Found";
        }
        return rsp;
    }

    /**
     * One button per product group except "_addons". The button's onclick names the group's CSS
     * class for showPackages to reveal.
     */
    private static String displayRegGroups(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            if (!group.groupname.equalsIgnoreCase("_addons")) {
                gdata += "<div class=\"formrow\">";
                // Spaces in the group name become hyphens plus "_group", so "Holiday Photos"
                // targets "Holiday-Photos_group", the class that displayRegProducts puts on that
                // group's wrapper.
                gdata += "<div class=\"packageButton\" onclick='showPackages(\"" + group.groupname.replace(" ", "-") + "_group\")'>"
                        + group.groupname
                        + "</div>";
                gdata += "</div>";
            }
        }
        return gdata;
    }

    /**
     * One hidden wrapper per group, holding that group's packages. The "_addons" group gets an
     * empty wrapper, because its packages are rendered by displayAddonProducts.
     */
    private static String displayRegProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            gdata += "<div class=\"" + group.groupname.replace(" ", "-") + "_group\" style=\"position: relative; display: none;\">";
            for (int j = 0; j < group.packagelist.size(); j++) {
                if (!group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);

                    gdata += "<div class=\"formrow\">";
                    // Each package gets two buttons keyed by its code: a light select button and a
                    // hidden dark deselect button. The page scripts swap them on selectPackage and
                    // deselectPackage, and setPackages relies on the same ids.
                    gdata += "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>"
                            + tepackage.title + "<br>"
                            + formatter.format(tepackage.price)
                            + "</div>";
                    gdata += "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">"
                            + tepackage.title + "<br>"
                            + formatter.format(tepackage.price)
                            + "</div>";
                    gdata += "</div>";
                }
            }
            gdata += "</div>";
        }
        return gdata;
    }

    /**
     * Renders the same select/deselect button pair, but only for packages in the "_addons" group,
     * for the addons placeholder.
     */
    private static String displayAddonProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            for (int j = 0; j < group.packagelist.size(); j++) {
                if (group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);

                    gdata += "<div class=\"formrow\">";
                    gdata += "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>"
                            + tepackage.title + "<br>"
                            + formatter.format(tepackage.price)
                            + "</div>";
                    gdata += "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">"
                            + tepackage.title + "<br>"
                            + formatter.format(tepackage.price)
                            + "</div>";
                    gdata += "</div>";
                }
            }
        }

        return gdata;
    }

    /**
     * Builds the confirmation rows for a just-saved or scanned order. The listed total is the sum
     * of package and addon prices. Discount, amount paid and remote status are added only where
     * present or for remote pre-orders.
     */
    private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro) {
        String data = "";

        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " " + escapeHtml(reg.lastname) + "</div></div>";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + escapeHtml(reg.code) + "</div></div>";

        // For example, a package at 20.00 and an addon at 5.00 show a Total of 25.00 here,
        // whatever tro.total holds.
        double orderTotal = 0.0;
        data += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                data += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + escapeHtml(tpack.title) + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal += tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                data += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + escapeHtml(tra.name) + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal += tra.price;
            }
        }
        data += "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";

        // Child name and product text are shown only when longer than two characters.
        if (reg.childName != null && reg.childName.length() > 2) {
            data += "<div class=\"formrow\"><div class=\"formlabel\">Child's Name: </div><div class=\"formfield\">" + escapeHtml(reg.childName) + "</div></div>";
        }
        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            data += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + escapeHtml(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        // A promo code read from JSON can come through as the text "null", so that text is
        // filtered out as well as real nulls.
        if (tro.promocode != null && tro.promocode.length() > 2 && !tro.promocode.equalsIgnoreCase("null")) {
            data += "<div class=\"formrow\"><div class=\"formlabel\">Promo Code: </div><div class=\"formfield\">" + escapeHtml(tro.promocode) + "</div></div>";
        }
        if (tro.discount > 0) {
            data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Discount: </div><div class=\"formfieldvalue\">" + formatter.format(tro.discount) + "</div></div>";
        }
        // For remote pre-orders, Total Paid shows the stored total, which is 0 for orders that are
        // not completed.
        if (tro.fastpass) {
            data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
            data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">FP Status: </div><div class=\"formfieldvalue\">" + escapeHtml(tro.fastPassStatus) + "</div></div>";
        }

        return data;
    }

    /**
     * Returns a script that calls selectPackage for each catalogue package whose code matches an
     * ordered package, ignoring case. This marks the existing order on the edit form. Codes listed
     * twice produce repeated calls.
     */
    private static String setPackages(DefaultListModel<TEPRegGroupProduct> trgp, TEPRegOrder tro) {
        tro.populatePackages();

        String rstr = "<script>";

        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            for (int j = 0; j < group.packagelist.size(); j++) {
                TEPRegPackage tepackage = group.packagelist.get(j);
                for (int k = 0; k < tro.packages.size(); k++) {
                    TEPRegPackage opack = tro.packages.get(k);
                    if (opack.code.equalsIgnoreCase(tepackage.code)) {
                        rstr += "selectPackage(\"" + tepackage.code + "\")\n";
                    }
                }
            }
        }

        rstr += "</script>";
        return rstr;
    }

    /**
     * Lists the orders returned by recentRegOrders(0) as links to photostationconfirm, followed by
     * SEARCH and ADD buttons. ADD opens the form with returnloc set to photostationlist.
     */
    private static String displaysearchldbRegs(String search) {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(0);

        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp += "<div class=\"formrow\">";
            rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + encodeParam(tr.code) + "'\">";
            rsp += escapeHtml(tr.name) + " " + escapeHtml(tr.lastname) + " (" + escapeHtml(tr.email) + ")";
            rsp += "</div>";
            rsp += "</div>";
        }
        rsp += "<div class=\"formrow\"><div class=\"formbuttons\"><div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/?returnloc=photostationlist'\" style=\"vertical-align: top; display: \">ADD</div></div></div>";

        return rsp;
    }

    /**
     * Defaults to level 0.
     */
    private static String displayPhotoListRegs() {
        return displayPhotoListRegs(0);
    }

    /**
     * Defaults the entry links to photostationconfirm.
     */
    private static String displayPhotoListRegs(int level) {
        return displayPhotoListRegs(level, "photostationconfirm");
    }

    /**
     * Lists the orders returned by recentRegOrders(level) as buttons that open gotoname for each
     * code. A SEARCH button follows the list. One registration lookup is made per order.
     */
    private static String displayPhotoListRegs(int level, String gotoname) {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(level);

        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp += "<div class=\"formrow\">";
            // Locally entered registrations use the dark button, so staff can tell them apart from
            // scanned pre-orders.
            if (tr.localregistration) {
                rsp += "<div class=\"packageButtonDark\" onclick=\"window.location='/registrationorders/" + gotoname + "/?code=" + encodeParam(tr.code) + "'\">";
            } else {
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/" + gotoname + "/?code=" + encodeParam(tr.code) + "'\">";
            }

            rsp += escapeHtml(tr.name) + "  (" + escapeHtml(tr.email)
                    + ")";
            rsp += "</div>";
            rsp += "</div>";
        }
        rsp += "<div class=\"formrow\"><div class=\"formbuttons\"><div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div></div></div>";

        return rsp;
    }

    /**
     * The POS queue is the level-2 list with links to posconfirm.
     */
    private static String displayPOSListRegs() {
        return displayPhotoListRegs(2, "posconfirm");
    }

    /**
     * The confirm view with action buttons, for the photo station.
     */
    private static String displayPhotoListConfirm(String code) {
        return displayPhotoListConfirm(code, false);
    }

    /**
     * Uses the "photostation" prefix for the button URLs.
     */
    private static String displayPhotoListConfirm(String code, boolean done) {
        return displayPhotoListConfirm(code, done, "photostation");
    }

    /**
     * Renders one registration and its order. When the order has no packages, it falls back to the
     * cached pre-order JSON. The done flag picks DONE alone instead of CANCEL/CONFIRM/RETAKE, and
     * goname is the prefix those URLs are built from.
     */
    private static String displayPhotoListConfirm(String code, boolean done, String goname) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " </div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + escapeHtml(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();
        // Same fallback as posdata, so the screen and the pushed order agree on the items.
        if (tro.packages == null || tro.packages.isEmpty()) {
            String rawFPResponse = CDatabase.getPreOrderPayload(code);
            String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
            if (rawFPResponse != null) {
                tro.populatePackages(packagestext);
                tro.populateAddons(packagestext);
            }
        }

        double orderTotal = 0.0;
        rsp += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + escapeHtml(tpack.title) + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal += tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + escapeHtml(tra.name) + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal += tra.price;
            }
        }
        rsp += "<div class=\"formrow formborder\"  style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        if (tro.promocode != null && tro.promocode.length() > 2 && !tro.promocode.equalsIgnoreCase("null")) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Promo Code: </div><div class=\"formfield\">" + escapeHtml(tro.promocode) + "</div></div>";
        }
        if (tro.notes != null && tro.notes.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + escapeHtml(tro.notes) + "</div></div>";
        }

        // The children block is optional. Any failure while parsing or splitting is logged, the
        // block is left out, and the rest of the page still renders.
        try {
            if (reg.childName == null || reg.childName.length() < 2) {

                // Same extraction as displaySantaReg: the values under the child-name question are
                // joined with ';' into name, age and placeholder wish lists.
                String[] tempfields = CJson.parseJsonArrayA("{\"fields\":" + tro.fields + "}", "fields");
                if (tempfields != null && tempfields.length > 0) {
                    for (String tempfield : tempfields) {
                        CLog.log("photo 8");
                        String tempask = CJson.parseJsonString(tempfield, "ask");
                        if (tempask.equalsIgnoreCase("What is your child's name")) {
                            String[] tempvalues = CJson.parseJsonArrayA(tempfield, "value");
                            String kid = "";
                            String age = "";
                            String wish = "";
                            if (tempvalues.length > 0) {
                                for (String tempvalue : tempvalues) {
                                    if (kid.length() > 1) {
                                        kid += ";";
                                    }
                                    if (age.length() > 0) {
                                        age += ";";
                                    }
                                    if (wish.length() > 1) {
                                        wish += ";";
                                    }

                                    kid += CJson.parseJsonString(tempvalue, "first_name");
                                    age += CJson.parseJsonString(tempvalue, "age");
                                    wish += " - ";
                                }

                                reg.childName = kid;
                                reg.ageRange = age;
                                tro.ordertext = wish;
                            }
                        }
                    }
                }
            }

            // ages[i] is read for each child, so fewer ages than names throws into the catch and
            // drops the block.
            String[] kids = reg.childName.split(";");
            String[] ages = reg.ageRange.split(";");
            String[] wishlists = tro.ordertext.split(";");
            if (CPrefs.getBooleanPref("childname") && kids.length > 0) {
                rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Children:</div><div class=\"formfield\">";
                for (int i = 0; i < kids.length; i++) {
                    rsp += "<div>" + escapeHtml(kids[i]) + ", " + escapeHtml(ages[i]) + "</div>";
                }
                rsp += "</div></div>";
            }
            
        } catch (Exception e) {
            CLog.log("Could not determine child names/ages");
        }

        if (tro.fastpass) {
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
        }

        rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n"
                + "            <div class=\"formbuttons\" id=\"confirmname\">";
        // The buttons build URLs by appending "list/", "data/" or "retake/" to goname, so
        // "photostation" yields photostationlist, photostationdata and photostationretake.
        if (!done) {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/" + goname + "list/'\">CANCEL</div>";
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/" + goname + "data/?code=" + encodeParam(reg.code) + "'\">CONFIRM</div>";
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/" + goname + "retake/?code=" + encodeParam(reg.code) + "'\">RETAKE</div>";
        } else {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/" + goname + "list/'\">DONE</div>";
        }
        CLog.log("photo 7");
        rsp += "</div></div>";
        return rsp;
    }

    /**
     * Uses the photo-station targets for the result links and the CANCEL button.
     */
    private static String displayPhotoListSearch(String code) {
        return displayPhotoListSearch(code, "photostationconfirm", "photostationlist");
    }

    /**
     * Registration search whose results link to goname for each code. With no hits, the text "No
     * Results Found" replaces the list. CANCEL returns to cancelname, and FIND MORE reruns the
     * same query through searchphotolistlong.
     */
    private static String displayPhotoListSearch(String code, String goname, String cancelname) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);

        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/" + goname + "/?code=" + encodeParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }

        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/" + cancelname + "/'\" style=\"vertical-align: top;\">CANCEL</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchphotolistlong/?searchfield=" + encodeParam(code) + "'\" style=\"vertical-align: top;\">FIND MORE</div>\n"
                + "        </div>";

        return rsp;
    }

    /**
     * Same listing as displayPhotoListSearch, but searchRegs is given 90 as its second argument.
     * The result links and CANCEL are fixed to the photo-station pages, and there is no FIND MORE.
     */
    private static String displayPhotoListSearchLong(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);

        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/photostationconfirm/?code=" + encodeParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }

        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div>\n"
                + "            </div>\n"
                + "        </div>";

        return rsp;
    }

    private static String displayPOSListConfirm(String code) {
        return displayPOSListConfirm(code, false);
    }

    /**
     * POS view of one registration and its order, with the same package fallback as the
     * photo-station view. It also shows child name, product text and the remote payment status.
     * The done flag hides the action buttons, leaving only CANCEL.
     */
    private static String displayPOSListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " " + escapeHtml(reg.lastname) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + escapeHtml(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();
        if (tro.packages == null || tro.packages.isEmpty()) {
            String rawFPResponse = CDatabase.getPreOrderPayload(code);
            String packagestext = CJson.parseJsonArray(rawFPResponse, "packages");
            if (rawFPResponse != null) {
                tro.populatePackages(packagestext);
                tro.populateAddons(packagestext);
            }
        }

        double orderTotal = 0.0;
        rsp += "<div class=\"formrow\"><div class=\"formlabel\">Photo Order: </div><div class=\"formfield\">&nbsp;</div></div>";
        if (tro.packages != null) {
            for (int i = 0; i < tro.packages.size(); i++) {
                TEPRegPackage tpack = tro.packages.get(i);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + escapeHtml(tpack.title) + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tpack.price) + "</div></div>";
                orderTotal += tpack.price;
            }
        }
        if (tro.addons != null) {
            for (int j = 0; j < tro.addons.size(); j++) {
                TEPRegAddon tra = tro.addons.get(j);
                rsp += "<div class=\"formrow\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">" + escapeHtml(tra.name) + "</div><div class=\"formfieldvalue formborder\">" + formatter.format(tra.price) + "</div></div>";
                orderTotal += tra.price;
            }
        }
        rsp += "<div class=\"formrow formborder\" style=\"font-weight: bold;\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total: </div><div class=\"formfieldvalue\">" + formatter.format(orderTotal) + "</div></div>";
        if (tro.promocode != null && tro.promocode.length() > 2 && !tro.promocode.equalsIgnoreCase("null")) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Promo Code: </div><div class=\"formfield\">" + escapeHtml(tro.promocode) + "</div></div>";
        }
        if (tro.notes != null && tro.notes.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Notes: </div><div class=\"formfield\">" + escapeHtml(tro.notes) + "</div></div>";
        }
        // Unlike the confirmation page, any non-empty child name is shown here.
        if (reg.childName != null && reg.childName.length() > 0) {
            rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Child Name:</div><div class=\"formfield\">" + escapeHtml(reg.childName) + "</div></div>";
        }
        if (tro.ordertext != null && tro.ordertext.length() > 2) {
            rsp += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + escapeHtml(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
        }
        if (tro.fastpass) {
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + formatter.format(tro.total) + "</div></div>";
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">FP Status: </div><div class=\"formfieldvalue\">" + escapeHtml(tro.fastPassStatus) + "</div></div>";
        }
        rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n"
                + "            <div class=\"formbuttons\" id=\"confirmname\">";
        rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\">CANCEL</div>";
        if (!done) {
            // The postlisttokiosk pref swaps CONFIRM for a KIOSK link that searches the kiosk for
            // this code. posdata separately reads the pref postlistkiosk.
            if (CPrefs.getBooleanPref("postlisttokiosk")) {
                rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/kiosk/search/?search=" + encodeParam(reg.code) + "&returnloc=registrationorders'\">KIOSK</div>";
            } else {
                rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/posdata/?code=" + encodeParam(reg.code) + "'\">CONFIRM</div>";
            }
            // EDIT opens the edit form with confloc=pos, so saving or cancelling the edit returns
            // to this POS confirm screen.
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/editregorder/?code=" + encodeParam(reg.code) + "&confloc=pos'\">EDIT</div>";
        }
        rsp += "</div></div>";
        return rsp;
    }

    /**
     * Search results linking to posconfirm, with CANCEL back to poslist and FIND MORE to the long
     * POS search.
     */
    private static String displayPOSListSearch(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code);

        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + encodeParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }

        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>"
                + "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/searchposlistlong/?searchfield=" + encodeParam(code) + "'\" style=\"vertical-align: top;\">FIND MORE</div>\n"
                + "            </div>\n"
                + "        </div>";

        return rsp;
    }

    /**
     * POS version of the long search; searchRegs gets 90 as its second argument, and the results
     * link to posconfirm.
     */
    private static String displayPOSListSearchLong(String code) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(code, 90);

        String rsp = "";

        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);
                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationorders/posconfirm/?code=" + encodeParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }

        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationorders/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>\n"
                + "            </div>\n"
                + "        </div>";

        return rsp;
    }

    /**
     * Bulk-caches remote pre-orders for this location. It finds the market whose external id
     * matches the ordersmarketsextid pref, then fetches purchased, processed and refunded orders.
     * Each fetch starts from its own pref cursor, and processMarketOrders advances that cursor.
     */
    public static void downloadPreOrders() {
        String rawResponse = CNetwork.FastPassMarkets();
        String[] markets = CJson.getJsonArray(rawResponse);
        if (markets == null) {
            CLog.log("Error getting markets for downloadPreOrders");
            return;
        }

        String locationid = CPrefs.getStringPref("ordersmarketsextid");
        String marketid;
        String marketextid;
        String marketresponse = "";
        String start_at = "";
        for (String market : markets) {
            marketextid = CJson.parseJsonString(market, "external_id");
            // Hyphens are stripped from both ids before a case-insensitive compare, so "ab-12"
            // matches "AB12". A market without external_id makes this replaceAll throw.
            marketextid = marketextid.replaceAll("-", "");
            if (!locationid.replaceAll("-", "").equalsIgnoreCase(marketextid)) {
                continue;
            }
            CLog.log("Market: " + market);
            marketid = CJson.parseJsonString(market, "id");

            CLog.log("Market ID: " + marketid);

            //check for purchased
            start_at = getStartAt("orderslastdownload");
            CLog.passiveLog("Checking for purchases starting at " + start_at);
            // The location's external id, not the market id found above, is what the data request
            // receives.
            marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "purchased");
            processMarketOrders(marketresponse, "orderslastdownload", "purchased_at");

            //check for processed
            start_at = getStartAt("orderslastprocessed");
            CLog.passiveLog("Checking for processed starting at " + start_at);
            marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "processed");
            processMarketOrders(marketresponse, "orderslastprocessed", "processed_at");

            //check for refunded
            start_at = getStartAt("orderslastrefunded");
            CLog.passiveLog("Checking for refunded starting it " + start_at);
            marketresponse = CNetwork.FastPassMarketData(locationid, start_at, "refunded");
            processMarketOrders(marketresponse, "orderslastrefunded", "refunded_at");

            break; //only the first matching market is processed
        }
    }

    /**
     * Caches each order in a JSON array response and moves the pref cursor preftime forward to one
     * second past the latest metric timestamp seen. The next download then starts after it.
     */
    private static void processMarketOrders(String marketResponse, String preftime, String metric) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String pobarcodeRaw;
        String lastredeemedat;
        String[] orders;
        // An empty response is skipped. Wrapping in an object below lets the bare array be read as
        // "data".
        if (marketResponse.length() > 0) {
            orders = CJson.parseJsonArrayA("{\"data\":" + marketResponse + "}", "data");
            if (orders != null) {
                for (String order : orders) {
                    CLog.log("Saving data for id: " + CJson.parseJsonString(order, "id"));
                    pobarcodeRaw = CJson.parseJsonString(order, "barcode");
                    // Every order is written to the cache whatever its timestamp; insertPreOrder
                    // receives the id, market, barcode text, status and the full JSON.
                    CDatabase.insertPreOrder(CJson.parseJsonString(order, "id"), CJson.parseJsonString(order, "market_id"), CJson.parseJsonString(pobarcodeRaw, "text"), CJson.parseJsonString(order, "status"), order);
                    // The cursor only moves for orders whose metric timestamp has at least 23
                    // characters, enough for "yyyy-MM-ddTHH:mm:ss.SSS".
                    if (CJson.parseJsonString(order, metric).length() >= 23) { //update last action time if present
                        // For an unset cursor the raw timestamp is stored once. Later orders in
                        // the same batch are compared against it in the else branch.
                        if (CPrefs.getStringPref(preftime).equalsIgnoreCase("Not Set!")) {
                            CPrefs.setStringPref(preftime, CJson.parseJsonString(order, metric));
                        } else {
                            try {
                                // The stored cursor is in URL form ('T' and %3A), so it is turned
                                // back into "yyyy-MM-dd HH:mm:ss.SSS" before parsing.
                                lastredeemedat = CPrefs.getStringPref(preftime).replace("T", " ").replace("%3A", ":").substring(0, 23);
                                Date lastlocaldate = simpleDateFormat.parse(lastredeemedat);
                                String processedat = CJson.parseJsonString(order, metric).replace("T", " ").substring(0, 23);
                                CLog.log("Last Order " + metric + " At: " + processedat);
                                Date lastpdate = simpleDateFormat.parse(processedat);
                                // When the order's time is at or after the cursor, the cursor
                                // becomes that time plus one second. For example, an order at
                                // 10:00:05.123 moves a 10:00:00.000 cursor to 10:00:06.123, in URL
                                // form.
                                if (CPrefs.getStringPref(preftime).equalsIgnoreCase("Not Set!") || (lastpdate.compareTo(lastlocaldate) >= 0)) { //keep the newest time, plus a 1 second buffer
                                    lastpdate = addSeconds(lastpdate, 1);
                                    CPrefs.setStringPref(preftime, formatMyDateTime(lastpdate));
                                    CLog.log("Updating Last Action Time: " + formatMyDateTime(lastpdate));
                                }
                            } catch (Exception e) {
                                // A parse failure leaves the cursor unchanged for this order; the
                                // loop continues.
                                CLog.log("Error parsing / saveing preorder processed date: " + e.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a cursor pref and returns it as a URL-ready start time. When the pref is still "Not
     * Set!", it starts 180 days before now.
     */
    private static String getStartAt(String pref) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String start_at = CPrefs.getStringPref(pref);
        if (start_at.equalsIgnoreCase("Not Set!")) { //looking 180 days back for purchases (default)
            Date now = new Date();
            long t = now.getTime();
            // 180 days × 86 400 seconds = 15 552 000 seconds, multiplied by 1000 below to get
            // milliseconds.
            long timeago = 15552000L; //180*86400 in seconds
            t = t - (timeago * 1000L);
            start_at = simpleDateFormat.format(new Date(t));
        }
        // Only the first 23 characters are kept, the millisecond-precision form; a stored value
        // shorter than that makes substring throw.
        start_at = start_at.substring(0, 23);
        // The space becomes 'T' and each ':' becomes %3A, so "yyyy-MM-dd HH:mm:ss.SSS" turns into
        // "yyyy-MM-ddTHH%3Amm%3Ass.SSS".
        start_at = start_at.replace(" ", "T").replace(":", "%3A");
        return start_at;
    }

    /**
     * Formats a Date in the same URL-ready form that getStartAt returns, so the stored cursors
     * keep a single format.
     */
    public static String formatMyDateTime(Date mydate) {
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String start_at = simpleDateFormat.format(mydate);
        start_at = start_at.substring(0, 23);
        start_at = start_at.replace(" ", "T").replace(":", "%3A");
        return start_at;
    }

    /**
     * Uses a Calendar in the default time zone to shift the time; negative seconds move it
     * backwards.
     */
    public static Date addSeconds(Date date, Integer seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    /**
     * Fills the date-search form with a window from two hours before now to one hour after. Each
     * bound is split into day, month, year and hour strings in the default time zone.
     */
    private static String searchByDateForm() {
        String data = CSource.getSiteSource("searchdt.html");

        String pattern = "dd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date now = new Date();
        long t = now.getTime();
        // One hour ahead for the end bound. At 14:30, ehour is "15"; near midnight, the day, month
        // and year roll over with it.
        t = t + 3600000;
        String eday = simpleDateFormat.format(new Date(t));
        pattern = "MM";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String emonth = simpleDateFormat.format(new Date(t));
        pattern = "yyyy";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String eyear = simpleDateFormat.format(new Date(t));
        pattern = "HH";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String ehour = simpleDateFormat.format(new Date(t));

        t = now.getTime();
        // Two hours back for the start bound, so at 14:30 shour is "12".
        long timeago = 7200000;
        t = t - timeago;
        pattern = "dd";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String sday = simpleDateFormat.format(new Date(t));
        pattern = "MM";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String smonth = simpleDateFormat.format(new Date(t));
        pattern = "yyyy";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String syear = simpleDateFormat.format(new Date(t));
        pattern = "HH";
        simpleDateFormat = new SimpleDateFormat(pattern);
        String shour = simpleDateFormat.format(new Date(t));

        data = SiteWorker.replaceContent("sdd", sday, data);
        data = SiteWorker.replaceContent("smm", smonth, data);
        data = SiteWorker.replaceContent("syy", syear, data);
        data = SiteWorker.replaceContent("shh", shour, data);
        data = SiteWorker.replaceContent("edd", eday, data);
        data = SiteWorker.replaceContent("emm", emonth, data);
        data = SiteWorker.replaceContent("eyy", eyear, data);
        data = SiteWorker.replaceContent("ehh", ehour, data);

        return data;
    }

    /**
     * Replaces &, <, >, " and ' with entities, so "a<b" becomes "a&lt;b" and text can sit in
     * element bodies or quoted attributes. A null input returns null, which the concatenations
     * render as "null".
     */
    static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Form-encodes a value for use in a query string, so a space becomes "+" and "&" becomes
     * "%26". UTF-8 is a required charset on every Java platform, so the empty-string fallback is
     * not reached in practice. A null input returns null.
     */
    static String encodeParam(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
