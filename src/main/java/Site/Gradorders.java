/*
 * Serves the graduation-order pages and keeps a local store of graduation pre-orders in step with
 * a remote service. go() picks an action from the request path and uses the order code from the
 * query to read a stored JSON payload through CDatabase.getPreOrderPayload. It then renders that
 * payload as HTML detail pages, sends it with person and order objects, writes it to a folder as a
 * file, or deducts a payment from it. The same store is filled from three places:
 * downloadGradOrders() through saveGradOrder(), the "new" action through createNewPayload(), and
 * paymentUsed(), which adds a revised copy. A detail or data action only succeeds once a payload
 * of more than 10 characters exists for the code. The download reuses an access token and its
 * expiry time, which getAccessToken() caches in preferences between calls.
 */
package Site;

import Bamboo.Bamboo_2;
import Bamboo.Config;

import Common.CDatabase;
import Common.CFile;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CSource;
import Common.TEPReg;
import Common.TEPRegOrder;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Every member is static, so request handling keeps no per-instance state; the only state shared
 * across calls lives in the database and in preferences.
 */
public class Gradorders {	

    /**
     * Currency formatter for the JVM default locale, created once and held in a static field
     * shared by every request.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Handles one request: finds the action, starts a page from regheader.html and fills a
     * template according to the action. It either sends the page or sends a 404 error page and
     * returns early. The scan, scanreturn and paymentused actions replace the header instead of
     * appending to it.
     */
    static public void go(Request request, Response response) {

        String data = null;
        String action = CNetwork.getAction(request.getPath());
        // Both headers may be absent; the null checks below treat a missing header as false
        // instead of calling a method on null.
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");
        String rawFPResponse = "";
        String checkcode = "";
        TEPReg tr = new TEPReg();
        TEPRegOrder tro = new TEPRegOrder();

        // The scan flag is true when the PhotoTouch-Scan header equals "yes" in any case, or when
        // the user agent contains PTBrowser; for example, a user agent of "Mozilla PTBrowser" with
        // no scan header still gives true. Only the default action reads this flag.
        boolean scan = (scanheader==null)?false:scanheader.equalsIgnoreCase("yes");
        boolean ua = (useragent==null)?false:useragent.contains("PTBrowser");
        if(!scan && ua){
            scan = ua;
        }

        // The null check must come before toLowerCase, or a missing action would throw;
        // lowercasing makes "Gown" and "GOWN" reach the same case.
        if(action==null) 
            action="default";
        action = action.toLowerCase();

        data = CSource.getSiteSource("regheader.html");

        switch(action){

            // Runs the whole remote download before answering, so the response waits on the
            // network. The page still reports success even when downloadGradOrders returns early
            // for missing credentials.
            case "update":
                downloadGradOrders();
                data = data + "Downloaded Grad Orders";
                CNetwork.send(response, data, 200);
                break;

            // Copies the stored payload for a code into the configured folder as
            // Order-<code>.json, then shows a page that returns to the list.
            case "sendtomacpos":
                data = data + "<div class=\"formbox\">\n" + //
                            "    <div class=\"formrow\">\n" + //
                            "        <div class=\"formtitle\">";
                data = data + "Saving File ...";
                checkcode = CNetwork.getQuery("code", request);
                // The raw query value is passed through getCodeFromURL in every action before the
                // database lookup, so the scanned form and the plain form of a code look up the
                // same row.
                checkcode = CNetwork.getCodeFromURL(checkcode);
                rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                String savefolder = Config.DEFAULT_MACPOS_FOLDER + File.separator;
                // The file name is built straight from the code, which is why the folder check
                // below is needed before any write.
                String savefilepath = savefolder + "Order-" + checkcode + ".json";
                // Unlike the other actions, only a null payload counts as missing here, so a short
                // payload is still written. The path check rejects a code with a separator, such
                // as "a/b": that resolves to a file under the folder Order-a, whose parent is not
                // the save folder, so the request gets a 404.
                if (rawFPResponse == null || !isDirectlyInFolder(new File(savefolder), new File(savefilepath))) {
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // The write happens only after both checks pass, so a rejected code never creates
                // a file.
                CFile.writeToFile(rawFPResponse, savefilepath );
                data = data + "Done!";
                data = data + "</div></div></div>";
                // The script sends the browser back to /gradorders/ after 10000 ms, that is 10
                // seconds.
                data = data + "<script>setTimeout(\"location.href = '/gradorders/';\",10000);</script>";
                CNetwork.send(response, data, 200);
                break;

            // Shows the gown part of an order. The datatype placeholder gets "gowndata", the
            // action that renders the same listing through sendGrad.
            case "gown":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    // A payload of 10 characters or fewer is treated as not found; for example
                    // "{}" (2 characters) gives a 404, the same as a missing row. Every detail and
                    // data action applies this same test.
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                } catch (Exception e) {
                    // Any exception from the lookup is turned into the same 404 message, so a
                    // database failure and a missing order look the same to the browser.
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdetails.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Gown",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradGownConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                // add refresh link
                data = SiteWorker.replaceContent("datatype","gowndata",data);
                // The footer depends on the shared Bamboo_2.networkOnline flag, read at the moment
                // the page is built.
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;

            // Builds the same gown listing as "gown", but also fills tr with the person and tro
            // with the order from the payload, and hands both to sendGrad along with the page.
            case "gowndata":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                    // Person 
                    tr.name = CJson.parseJsonString(rawFPResponse,"firstName");
                    tr.lastname = CJson.parseJsonString(rawFPResponse,"lastName");
                    // The code stored on the person is the value after getCodeFromURL, not the raw
                    // query text.
                    tr.code = checkcode;
                    tr.email = CJson.parseJsonString(rawFPResponse,"email");
                    // Order 
                    tro.promocode = CJson.parseJsonString(rawFPResponse,"coupon");
                    // Fields and child name are set to empty strings rather than left unset, and
                    // fastpass is always true for these orders.
                    tro.fields = ""; 
                    // The package text comes from regaliaPackage, the same key that
                    // displayGradGownConfirmation shows as Package.
                    tro.packagesString = CJson.parseJsonString(rawFPResponse,"regaliaPackage");
                    tr.childName = "";
                    // Double.valueOf throws on a missing key (null) or on text such as "abc", and
                    // both cases give a discount of 0.0; "12.50" gives 12.5. The inner catch keeps
                    // a bad number from reaching the outer catch and turning the page into an
                    // error.
                    try {  
                        tro.discount = Double.valueOf(CJson.parseJsonString(rawFPResponse,"discount"));
                    } catch (Exception e) { tro.discount = 0.0; }
                    tro.fastpass = true;
                    try {  
                        // Gown totals come from regaliaTotal; quantity is never set in this
                        // action, unlike the merchandise, frame and photo data actions.
                        tro.total = Double.valueOf(CJson.parseJsonString(rawFPResponse,"regaliaTotal"));
                    } catch (Exception e) { tro.total = 0.0; }
                    // The order status text is passed through unchanged, for example "local" for
                    // orders made by the "new" action.
                    tro.fastPassStatus = CJson.parseJsonString(rawFPResponse,"orderStatus");

                } catch (Exception e) {
                    // Only failures outside the numeric parses end here, for example an exception
                    // while reading a text field. They get a 404 with a message that differs from
                    // the lookup failure.
                    String rsperr = "Error creating order data";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdata.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Gown",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradGownConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                // Sends the page as text/html with status 200, together with the filled tr and tro
                // objects.
                CNetwork.sendGrad(response, data, tr, tro, "text/html",200);
                break;

            // Merchandise version of the details page; it differs from "gown" only in the title,
            // the listing method and the datatype value "merchdata".
            case "merch":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                } catch (Exception e) {
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdetails.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Merchandise",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradMerchConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                // add refresh link
                data = SiteWorker.replaceContent("datatype","merchdata",data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;

            // Merchandise version of the data action, which reads its package, quantity and total
            // from the merch keys.
            case "merchdata":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                    // Person 
                    tr.name = CJson.parseJsonString(rawFPResponse,"firstName");
                    // The person fields are filled the same way in all four data actions; only the
                    // order keys differ.
                    tr.lastname = CJson.parseJsonString(rawFPResponse,"lastName");
                    tr.code = checkcode;
                    tr.email = CJson.parseJsonString(rawFPResponse,"email");
                    // Order 
                    tro.promocode = CJson.parseJsonString(rawFPResponse,"coupon");
                    tro.fields = ""; 
                    tro.packagesString = CJson.parseJsonString(rawFPResponse,"merchPackage");
                    tr.childName = "";
                    try {  
                        tro.discount = Double.valueOf(CJson.parseJsonString(rawFPResponse,"discount"));
                    } catch (Exception e) { tro.discount = 0.0; }
                    tro.fastpass = true;
                    try {  
                        // Integer.valueOf accepts only whole numbers: "2" gives 2, while "2.0", a
                        // missing key or the "(none)" written by createNewPayload gives 0.
                        tro.quantity = Integer.valueOf(CJson.parseJsonString(rawFPResponse,"merchQTY"));
                    } catch (Exception e) { tro.quantity = 0; }
                    try {  
                        tro.total = Double.valueOf(CJson.parseJsonString(rawFPResponse,"merchTotal"));
                    } catch (Exception e) { tro.total = 0.0; }
                    tro.fastPassStatus = CJson.parseJsonString(rawFPResponse,"orderStatus");

                } catch (Exception e) {
                    String rsperr = "Error creating order data";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdata.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Merchandise",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradMerchConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendGrad(response, data, tr, tro, "text/html",200);
                break;

            // Frame version of the details page, with datatype "framedata".
            case "frame":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                } catch (Exception e) {
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdetails.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Frame",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradFrameConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                // add refresh link
                data = SiteWorker.replaceContent("datatype","framedata",data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;

            // Frame version of the data action, which reads framePackage, frameQTY and frameTotal.
            case "framedata":

                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                    // Person 
                    tr.name = CJson.parseJsonString(rawFPResponse,"firstName");
                    tr.lastname = CJson.parseJsonString(rawFPResponse,"lastName");
                    tr.code = checkcode;
                    tr.email = CJson.parseJsonString(rawFPResponse,"email");
                    // Order 
                    tro.promocode = CJson.parseJsonString(rawFPResponse,"coupon");
                    tro.fields = ""; 
                    tro.packagesString = CJson.parseJsonString(rawFPResponse,"framePackage");
                    tr.childName = "";
                    try {  
                        tro.discount = Double.valueOf(CJson.parseJsonString(rawFPResponse,"discount"));
                    } catch (Exception e) { tro.discount = 0.0; }
                    tro.fastpass = true;
                    try {  
                        // The same whole-number rule holds for frameQTY: "(none)" from a locally
                        // created order gives 0.
                        tro.quantity = Integer.valueOf(CJson.parseJsonString(rawFPResponse,"frameQTY"));
                    } catch (Exception e) { tro.quantity = 0; }
                    try {  
                        tro.total = Double.valueOf(CJson.parseJsonString(rawFPResponse,"frameTotal"));
                    } catch (Exception e) { tro.total = 0.0; }
                    tro.fastPassStatus = CJson.parseJsonString(rawFPResponse,"orderStatus");

                } catch (Exception e) {
                    String rsperr = "Error creating order data";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdata.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Frame",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradFrameConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendGrad(response, data, tr, tro, "text/html",200);
                break;

            // Photo version of the details page, with datatype "photodata".
            case "photo":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                } catch (Exception e) {
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdetails.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Photo",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradPhotoConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                // add refresh link
                data = SiteWorker.replaceContent("datatype","photodata",data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;

            // Photo version of the data action, which reads photoPackage, photoQTY and photoTotal.
            case "photodata":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // get the local order data
                try {
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                    // Person 
                    tr.name = CJson.parseJsonString(rawFPResponse,"firstName");
                    tr.lastname = CJson.parseJsonString(rawFPResponse,"lastName");
                    tr.code = checkcode;
                    tr.email = CJson.parseJsonString(rawFPResponse,"email");
                    // Order 
                    tro.promocode = CJson.parseJsonString(rawFPResponse,"coupon");
                    tro.fields = ""; 
                    tro.packagesString = CJson.parseJsonString(rawFPResponse,"photoPackage");
                    tr.childName = "";
                    try {  
                        tro.discount = Double.valueOf(CJson.parseJsonString(rawFPResponse,"discount"));
                    } catch (Exception e) { tro.discount = 0.0; }
                    tro.fastpass = true;
                    try {  
                        // photoQTY follows the same rule: a non-integer value gives 0.
                        tro.quantity = Integer.valueOf(CJson.parseJsonString(rawFPResponse,"photoQTY"));
                    } catch (Exception e) { tro.quantity = 0; }
                    try {  
                        tro.total = Double.valueOf(CJson.parseJsonString(rawFPResponse,"photoTotal"));
                    } catch (Exception e) { tro.total = 0.0; }
                    tro.fastPassStatus = CJson.parseJsonString(rawFPResponse,"orderStatus");

                } catch (Exception e) {
                    String rsperr = "Error creating order data";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderdata.html");
                // change title
                data = SiteWorker.replaceContent("gradlocation","Photo",data);
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradPhotoConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendGrad(response, data, tr, tro, "text/html",200);
                break;

            // Deducts a payment from one part of an order. The plain "OK" reply replaces the
            // header and is sent whatever paymentUsed did, because paymentUsed only logs its
            // failures and returns nothing.
            case "paymentused":
                checkcode = CNetwork.getQuery("code", request);
                checkcode = CNetwork.getCodeFromURL(checkcode);
                // The type parameter picks the total field, so type "photo" changes photoTotal;
                // the amount text is parsed inside paymentUsed.
                paymentUsed(checkcode, CNetwork.getQuery("amount", request), CNetwork.getQuery("type", request));
                data = "OK";
                CNetwork.send(response, data, 200);
                break;

            // Creates a placeholder order for a code that has no downloaded order. The code comes
            // from the "codef" parameter and, unlike the other actions, is not passed through
            // getCodeFromURL.
            case "new":
                String newcode = CNetwork.getQuery("codef", request);
                String payload = createNewPayload(newcode);
                // The code goes in the third position, where saveGradOrder stores
                // bookingConfirmation and paymentUsed stores the code. The other ids and the
                // status are all the literal "localorder".
                CDatabase.insertPreOrder("localorder","localorder",newcode,"localorder",payload);
                // Sends the browser straight on to scanreturn so the new placeholder is shown at
                // once; the code is encoded so it is safe as a query value.
                data = data + CNetwork.redirect("/gradorders/scanreturn?d=" + Registrationorders.encodeParam(newcode));
                CNetwork.send(response, data, 200);
                break;

            // Builds the scanning page on header.html. It passes sendScan a return URL that
            // carries the literal [code] token in the d parameter, the parameter scanreturn reads.
            case "scan":
                data = CSource.getSiteSource("header.html"); // grab header NOT regheader
                data = data + CSource.getSiteSource("scan_gradorders.html");
                String returnURL = "/gradorders/scanreturn/?d=[code]";
                CNetwork.sendScan(response, data, returnURL, "text/html",200);
                break;

            // Shows the summary of an order found by scanning or created by "new". The code comes
            // from the d parameter and the page has no footer.
            case "scanreturn":
                data = CSource.getSiteSource("header.html"); // grab header
                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request) );
                // get the order data
                try {
                    // Reading the parameter inside the try means a failure in getQuery or
                    // getCodeFromURL also ends as the not-found page.
                    checkcode = CNetwork.getQuery("d", request);
                    checkcode = CNetwork.getCodeFromURL(checkcode);
                    rawFPResponse = CDatabase.getPreOrderPayload(checkcode);   
                    if(rawFPResponse == null || rawFPResponse.length()<=10) {
                        String rsperr = "Error locating order: Order not found";
                        ErrorPage.go(404, request, response,rsperr);
                        return;
                    }
                    CLog.log("Retrieved local data");
                } catch (Exception e) {
                    String rsperr = "Error locating order: Order not found";
                    ErrorPage.go(404, request, response,rsperr);
                    return;
                }
                // add template page
                data = data + CSource.getSiteSource("gradorderconfirm.html");
                // add list
                data = SiteWorker.replaceContent("reglistcontent",displayGradOrderConfirmation(rawFPResponse),data);
                // add global
                data = SiteWorker.replaceContent("regcode",Registrationorders.escapeHtml(checkcode),data);
                CNetwork.send(response, data, 200);
                // Returning here has the same effect as break, since nothing follows the switch.
                return;

            default:
                // The landing page; the scanbutton placeholder is always replaced, either with the
                // button or with an empty string.
                data = data + CSource.getSiteSource("grad_orders_fastpass.html");
                // The SCAN button is only shown when the request came from a scanning client, as
                // worked out from the headers at the top of this method.
                if(scan){
                    String scanbutton = "<div class=\"shoppingToolButton\" onclick=\"window.location='/gradorders/scan/'; return false;\" style=\"vertical-align: top;\">SCAN</div>";
                    data = SiteWorker.replaceContent("scanbutton",scanbutton,data);
                } else {
                    data = SiteWorker.replaceContent("scanbutton","",data);
                }
                data = data + CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, data, 200);
                break;
        }        
    }

    /**
     * The canonical path resolves "." and ".." and links, so the check compares the real parent of
     * the target with the real folder. A root path has no parent, and any IOException counts as
     * false, so both cases make the caller reject the request.
     */
    private static boolean isDirectlyInFolder(File folder, File target) {
        try {
            File parent = target.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(folder.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the five summary rows (name, email, institute, status, phone) shared by every
     * listing. Every value goes through escapeHtml before being placed in markup, so payload text
     * cannot add tags to the page.
     */
    private static String displayGradOrderConfirmation(String rawOrder){
        
        // First and last name are joined with a single space: "Ann" and "Lee" show as "Ann Lee".
        String name = CJson.parseJsonString(rawOrder,"firstName") + " " + CJson.parseJsonString(rawOrder,"lastName");
        String email = CJson.parseJsonString(rawOrder,"email");
        String institute = CJson.parseJsonString(rawOrder,"institute");
        String status = CJson.parseJsonString(rawOrder,"orderStatus");

        String phoneNumber = CJson.parseJsonString(rawOrder,"phoneNumber");

        String data = "";       
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(name)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(email)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Institute:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(institute)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Status:</div><div class=\"formfield\"><strong>"+Registrationorders.escapeHtml(status)+"</strong></div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Phone:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(phoneNumber)+"</div></div>";
       
        return data;
    }

    /**
     * Adds the gown rows after the summary rows and a blank spacer row. The total is shown as the
     * stored text with a "$" in front and no number formatting, so "120" shows as $120 and
     * "120.00" as $120.00.
     */
    private static String displayGradGownConfirmation(String rawOrder){
        
        String gradpackage = CJson.parseJsonString(rawOrder,"regaliaPackage");
        String trencherSize = CJson.parseJsonString(rawOrder,"trencherSize");
        String gownSize = CJson.parseJsonString(rawOrder,"gownSize");
        String hoodColour = CJson.parseJsonString(rawOrder,"hoodColour");
        String regaliaTotal = CJson.parseJsonString(rawOrder,"regaliaTotal");
        String degreeType = CJson.parseJsonString(rawOrder,"degreeType");

        String data = "";  
        data = data + displayGradOrderConfirmation(rawOrder);
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfield\">&nbsp</div></div>"; 
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Package:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(gradpackage)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Trencher:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(trencherSize)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Gown Size:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(gownSize)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Hood Colour:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(hoodColour)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Degree Type:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(degreeType)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Total:</div><div class=\"formfield\">$"+Registrationorders.escapeHtml(regaliaTotal)+"</div></div>";
       
        return data;
    }

    /**
     * Merchandise listing: summary rows, spacer, then package, quantity and total read from the
     * merch keys.
     */
    private static String displayGradMerchConfirmation(String rawOrder){
        
        String merchPackage = CJson.parseJsonString(rawOrder,"merchPackage");
        String merchQTY = CJson.parseJsonString(rawOrder,"merchQTY");
        String merchTotal = CJson.parseJsonString(rawOrder,"merchTotal");

        String data = "";
        data = data + displayGradOrderConfirmation(rawOrder);
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfield\">&nbsp</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Package:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(merchPackage)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Quantity:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(merchQTY)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Total:</div><div class=\"formfield\">$"+Registrationorders.escapeHtml(merchTotal)+"</div></div>";
       
        return data;
    }

    /**
     * Frame listing, built the same way as merchandise but from the frame keys.
     */
    private static String displayGradFrameConfirmation(String rawOrder){
        
        String framePackage = CJson.parseJsonString(rawOrder,"framePackage");
        String frameQTY = CJson.parseJsonString(rawOrder,"frameQTY");
        String frameTotal = CJson.parseJsonString(rawOrder,"frameTotal");

        String data = "";
        data = data + displayGradOrderConfirmation(rawOrder);
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfield\">&nbsp</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Package:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(framePackage)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Quantity:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(frameQTY)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Total:</div><div class=\"formfield\">$"+Registrationorders.escapeHtml(frameTotal)+"</div></div>";
       
        return data;
    }

    /**
     * Photo listing, built the same way from the photo keys.
     */
    private static String displayGradPhotoConfirmation(String rawOrder){
        
        String photoPackage = CJson.parseJsonString(rawOrder,"photoPackage");
        String photoQTY = CJson.parseJsonString(rawOrder,"photoQTY");
        String photoTotal = CJson.parseJsonString(rawOrder,"photoTotal");

        String data = "";
        data = data + displayGradOrderConfirmation(rawOrder);
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfield\">&nbsp</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Package:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(photoPackage)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Quantity:</div><div class=\"formfield\">"+Registrationorders.escapeHtml(photoQTY)+"</div></div>";
        data = data + "<div class=\"formrow formborder\"><div class=\"formlabel\">Total:</div><div class=\"formfield\">$"+Registrationorders.escapeHtml(photoTotal)+"</div></div>";
       
        return data;
    }


    /**
     * Pulls the orders for the market id stored in preferences and saves each one locally. It
     * stops at once when the stored username equals "Not Set!" in any case, before asking for a
     * token. Orders are requested from a fixed start date string, so each run fetches the whole
     * set again from that point.
     */
    public static void downloadGradOrders(){

        // check we have credentials first
        if(CPrefs.getStringPref("gradusername").equalsIgnoreCase("Not Set!"))
            return;

        // The token may come from the preference cache and is only refreshed when missing or
        // expired.
        String token = getAccessToken();

        String gradorders = CNetwork.getGradOrders(CPrefs.getStringPref("ordersmarketsextid"), token, "2023-01-01");

        // Each element of the returned JSON array is a single order object; an empty array saves
        // nothing.
        String[] goa = CJson.getJsonArray(gradorders);
        for (String order : goa) {
            saveGradOrder(order);
        }

    }

    /**
     * Replaces any stored copy of one downloaded order. It looks the order up by orderId and
     * deletes the match before inserting, so downloading the same order twice leaves one row, not
     * two.
     */
    private static void saveGradOrder(String gradOrder){

        String gradOrderID = CJson.parseJsonString(gradOrder, "orderId");

        CLog.log("Saving data for id: "+ gradOrderID);

        // get local record if it exists
        String preOrderID = CDatabase.getPreOrderByID(gradOrderID);
        if(preOrderID!=null){
            CDatabase.deletePreOrderByID(preOrderID);
        }

        // bookingConfirmation is stored in the code position, which is what later lookups by code
        // are run against.
        String pobarcodeRaw = CJson.parseJsonString(gradOrder, "bookingConfirmation");

        // save gradOrder
        CDatabase.insertPreOrder(gradOrderID, CJson.parseJsonString(gradOrder, "externalid"), pobarcodeRaw, CJson.parseJsonString(gradOrder, "orderStatus"), gradOrder);

    }

    /**
     * Returns the cached token while it is still valid, otherwise fetches a new one and stores it
     * with its expiry in epoch milliseconds. A missing or non-numeric expiry leaves tokenexpires
     * at 0, which is always before now and so forces a refresh.
     */
    private static String getAccessToken(){

        String token = CPrefs.getStringPref("gradtoken");
        long tokenexpires = 0;
        try{ 
            tokenexpires = Long.parseLong(CPrefs.getStringPref("gradtokenexpires")); 
        } catch (Exception e){
            CLog.log("Token Expires Not Set or Bad Value");
        }

        Date now = new Date();
        // The current time is read before the fetch, so the new expiry counts from just before the
        // request.
        long t = now.getTime();
        // A refresh happens when the token text is "Not Set!" in any case or when the expiry has
        // passed; a token that expires exactly now is still reused.
        if( (token.equalsIgnoreCase("Not Set!")) || (tokenexpires < t) ){
            token = CNetwork.getGradToken();
            // 12 minutes is 12*60*1000 = 720000 ms; a token fetched at t = 1000000 is stored with
            // expiry 1720000.
            t += 12*60*1000; // add 12 minutes to current time
            // Both preferences are written together so the next call sees the new token and its
            // matching expiry.
            CPrefs.setStringPref("gradtoken", token);
            CPrefs.setStringPref("gradtokenexpires", String.valueOf(t));
        }
        return token;
    }

    /**
     * Builds a placeholder order payload with the given code as both orderId and
     * bookingConfirmation. Every key that the listings and data actions read is present: totals
     * are "0.00", package and quantity fields are "(none)", and the timestamps are fixed strings.
     * A null code is written as the text null, because string concatenation turns null into
     * "null".
     */
    private static String createNewPayload(String code){
        // Backslashes must be doubled before quotes are escaped. For a"b, this order gives a\"b;
        // escaping quotes first would add a backslash that then gets doubled, giving a\\"b and
        // ending the JSON string early.
        if (code != null) { code = code.replace("\\", "\\\\").replace("\"", "\\\""); } // as a JSON string value
        String payload = "{\n" + //
                "    \"ID\": 1,\n" + //
                "    \"orderId\": \""+ code +"\",\n" + //
                "    \"externalid\": \"localorder\",\n" + //
                "    \"bookingConfirmation\": \""+ code +"\",\n" + //
                "    \"discount\": \"0.00\",\n" + //
                "    \"coupon\": \"0.00\",\n" + //
                "    \"grandTotal\": \"0.00\",\n" + //
                "    \"purchasedAt\": \"2023-01-01T00:00:0.000000+10:00\",\n" + //
                "    \"orderStatus\": \"local\",\n" + //
                "    \"firstName\": \"Local\",\n" + //
                "    \"lastName\": \"Order\",\n" + //
                "    \"email\": \"(none)\",\n" + //
                "    \"phoneNumber\": \"(none)\",\n" + //
                "    \"createdOn\": \"2023-01-01T00:00:0.000000+10:00\",\n" + //
                "    \"degreeType\": \"(none)\",\n" + //
                "    \"institute\": \"(none)\",\n" + //
                "    \"awardName\": \"(none)\",\n" + //
                "    \"classOf\": \"(none)\",\n" + //
                "    \"regaliaPackage\": \"(none)\",\n" + //
                "    \"trencherSize\": \"(none)\",\n" + //
                "    \"gownSize\": \"(none)\",\n" + //
                "    \"hoodColour\": \"(none)\",\n" + //
                "    \"regaliaTotal\": \"0.00\",\n" + //
                "    \"framePackage\": \"(none)\",\n" + //
                "    \"frameQTY\": \"(none)\",\n" + //
                "    \"frameTotal\": \"0.00\",\n" + //
                "    \"photoPackage\": \"(none)\",\n" + //
                "    \"photoQTY\": \"(none)\",\n" + //
                "    \"photoTotal\": \"0.00\",\n" + //
                "    \"merchPackage\": \"(none)\",\n" + //
                "    \"merchQTY\": \"(none)\",\n" + //
                "    \"merchTotal\": \"0.00\"\n" + //
                "  }";
        
        // The payload is returned as built and is not parsed here; it is parsed later by the CJson
        // calls in the listing and data actions.
        return payload;
    }

    /**
     * Subtracts a paid amount from the total field named after type, clamps the result at zero and
     * stores the changed payload as a new row. Every failure is logged and swallowed, so the
     * caller cannot tell whether anything was saved.
     */
    private static void paymentUsed(String code, String amount, String type){
        double total = 0.0;
        double deduct = 0.0;
        double revisedTotal = 0.0;
        // The field name is built from the type text, so type "merch" gives merchTotal and a null
        // type gives "nullTotal", which matches no key.
        String paymentField = type + "Total";

        try {
            // get the local order data
            String rawFPResponse = CDatabase.getPreOrderPayload(code);   
            // A missing or short payload (10 characters or fewer) ends the method without writing
            // a row, the same rule the page actions use.
            if(rawFPResponse == null || rawFPResponse.length()<=10) {
                CLog.log("paymentUsed: Error locating order: Order not found");
                return;
            }
            CLog.log("paymentUsed Retrieved local data"); 
            try {
                // An unparsable or missing total leaves total at 0.0, so the clamp below then
                // brings the result to 0.0.
                total = Double.valueOf(CJson.parseJsonString(rawFPResponse, paymentField));
            } catch (Exception e) {
                CLog.log("paymentUsed could not parse paid amount.");
            }
            try {
                // An unparsable amount leaves the deduction at 0.0, which stores the current total
                // again unchanged.
                deduct = Double.valueOf(amount);
            } catch (Exception e) {
                CLog.log("paymentUsed could not parse paymentUsed amount.");
            }
            // total minus deduct amount
            revisedTotal = total - deduct;
            // Example: frameTotal "50.00" with amount "20" gives 30.0; with amount "60" the result
            // is -10.0, which is stored as 0.0.
            if(revisedTotal < 0.0) { revisedTotal = 0.0; } // prevent negatives
            // String.valueOf gives text such as "30.0" or "0.0", not the two-decimal form used by
            // createNewPayload.
            String saveAmount = String.valueOf(revisedTotal);
            // The pattern keeps the quoted key, the colon, the spaces and an optional opening
            // quote in group 1, then replaces the value up to the next quote, comma, brace or
            // whitespace. So "frameTotal": "50.00" becomes "frameTotal": "30.0". Pattern.quote
            // makes the type text match literally, and only the first match changes. If the key is
            // absent, nothing changes and an identical payload is stored.
            rawFPResponse = rawFPResponse.replaceFirst("(\"" + java.util.regex.Pattern.quote(paymentField) + "\"\\s*:\\s*\"?)[^\",}\\s]*", "$1" + saveAmount);
            // store the revised order: the newest row of a code is the one read
            CDatabase.insertPreOrder(CJson.parseJsonString(rawFPResponse, "orderId"), CJson.parseJsonString(rawFPResponse, "externalid"), code, CJson.parseJsonString(rawFPResponse, "orderStatus"), rawFPResponse);
        } catch (Exception e) {
            // Any exception from the lookup, the field reads or the insert ends here; nothing is
            // thrown to go(), which still answers "OK".
            CLog.log("paymentUsed: Error deducting total amount");
            return;
        }
    }
}
