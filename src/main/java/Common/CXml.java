/*
 * Reads and edits small XML documents held as strings, using regular expressions, and builds the
 * print, cart receipt and shipping documents. Every lookup goes through findElement. It finds the
 * index-th start tag of a name, counting from zero in document order with nested ones included,
 * together with its matching end tag. The offsets it returns are used by the readers to cut out
 * text and by updateXMLFile to splice new text in. Values are escaped for the five predefined
 * entities when written and unescaped when read.
 */
package Common;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;

public class CXml {
    /**
     * Returns the raw text between the tags, with markup and entities left as they are. The result
     * is null for null input or a missing element, and empty for a self-closing element.
     */
    public static String parseXMLNode(String xml, String tag, int i) {
        int[] el = findElement(xml, tag, i);
        if (el == null) { return null; }
        return xml.substring(el[1], el[2]);
    }

    /**
     * For example, '<a> x &amp; y </a>' with tag "a" and index 0 gives "x & y".
     */
    public static String parseXMLString(String xml, String tag, int i) {
        String inner = parseXMLNode(xml, tag, i);
        if (inner == null) { return null; }
        return unescape(inner.trim());
    }

    public static String getXMLFieldAttribute(String xml, String tag, int i, String attr) {
        int[] el = findElement(xml, tag, i);
        if (el == null) { return null; }
        // Only the start tag is searched, so attributes of nested elements are never picked up.
        return attribute(xml.substring(el[0], el[1]), attr);
    }

    public static String getXMLRootAttribute(String xml, String attr) {
        if (xml == null) { return null; }
        // The first start tag left after the prolog, comments and DOCTYPE are removed is taken as
        // the root. The pattern needs a letter or underscore after '<', so end tags do not match.
        Matcher m = Pattern.compile("<[A-Za-z_][^>]*>").matcher(stripProlog(xml));
        if (!m.find()) { return null; }
        return attribute(m.group(), attr);
    }

    public static String updateXMLFile(String xml, String tag, int i, String value) {
        int[] el = findElement(xml, tag, i);
        if (el == null) {
            CLog.log("XML update: no element " + tag + " " + i);
            // The document comes back unchanged, so the caller sees no error apart from the log
            // line.
            return xml;
        }
        String start = xml.substring(el[0], el[1]);
        // When the inner end equals the element end, the element is self-closing.
        if (el[3] == el[2]) {
            /* self-closing: open it */
            start = start.substring(0, start.lastIndexOf('/')).trim() + ">";
            return xml.substring(0, el[0]) + start + escape(value) + "</" + tag + ">" + xml.substring(el[3]);
        }
        // Otherwise only the inner content is replaced, along with any nested elements inside it.
        return xml.substring(0, el[1]) + escape(value) + xml.substring(el[2]);
    }

    public static boolean saveDataFile(String path, String content) {
        return CFile.writeToFile(content, path);
    }

    public static String generatePrintXML(TEPrint print, String remoteAddress) {
        // A print without a product uses a default TEProduct, which prices at 0 with no tiers and
        // ships at 0.
        TEProduct product = (print.product == null) ? new TEProduct() : print.product;
        double price = 0.0;
        List<TEPrice> tiers = product.price;
        if (tiers != null && tiers.size() > 0) {
            TEPrice tier = null;
            // This picks the tier with the largest start that is not above the quantity. With
            // tiers at 1 ($5) and 10 ($4), quantity 12 gives $4 and quantity 3 gives $5. When
            // every tier starts above the quantity, the first tier's price is used.
            for (TEPrice p : tiers) {
                if (p.start <= print.quantity && (tier == null || p.start > tier.start)) { tier = p; }
            }
            price = (tier == null) ? tiers.get(0).price : tier.price;
        }
        // The shipping cost is rounded to cents. For example, 0.5 per item for 3 prints plus a
        // base of 2 gives 3.5.
        double shipping = Math.round(((double) product.itemshipping * print.quantity + product.baseshipping) * 100) / 100.0;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<print>\n";
        xml += element("printid", print.printid);
        xml += element("plucode", product.plucode);
        xml += element("imagepath", print.imagepath);
        xml += element("quantity", String.valueOf(print.quantity));
        xml += element("price", String.valueOf(price));
        xml += element("shipping", String.valueOf(shipping));
        xml += element("superselfie", String.valueOf(product.superselfie));
        xml += element("code", print.code);
        xml += element("remoteaddress", remoteAddress);
        xml += element("imgcode", "");
        return xml + "</print>\n";
    }

    /**
     * Every cart entry must be a TEPCartItem, or the cast throws. The total is the sum of quantity
     * times unit price.
     */
    public static String generateTEPCartXML(DefaultListModel cart, String name) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<receipt>\n";
        xml += element("name", name);
        double total = 0.0;
        for (int i = 0; i < cart.size(); i++) {
            TEPCartItem item = (TEPCartItem) cart.get(i);
            xml += "    <item>\n";
            xml += "    " + element("printid", item.printid);
            xml += "    " + element("plucode", item.plucode);
            xml += "    " + element("imagepath", item.imagepath);
            xml += "    " + element("quantity", String.valueOf(item.quantity));
            xml += "    " + element("price", String.valueOf(item.unitprice));
            xml += "    </item>\n";
            total += item.quantity * item.unitprice;
        }
        // Locale.US forces a '.' decimal point and two places whatever the default locale. For
        // example, 2 × 1.5 plus 1 × 3 gives "6.00".
        xml += element("total", String.format(Locale.US, "%.2f", total));
        return xml + "</receipt>\n";
    }

    /**
     * A null field is written as an empty element.
     */
    public static String generateTEPShipXML(TEPShipping ship) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shipping>\n";
        xml += element("name", ship.name);
        xml += element("address", ship.address);
        xml += element("city", ship.city);
        xml += element("state", ship.state);
        xml += element("postalcode", ship.postalcode);
        xml += element("country", ship.country);
        xml += element("email", ship.email);
        xml += element("phone", ship.phone);
        return xml + "</shipping>\n";
    }

    /* {start of open tag, start of inner, end of inner, end of element}, null when none */
    private static int[] findElement(String xml, String tag, int index) {
        // A null input or a negative index gives null instead of throwing.
        if (xml == null || tag == null || index < 0) { return null; }
        // The lookahead needs whitespace, '/' or '>' right after the name, so "item" does not
        // match "items". Group 1 holds '/' for end tags.
        Pattern p = Pattern.compile("<(/?)" + Pattern.quote(tag) + "(?=[\\s/>])[^>]*>");
        Matcher m = p.matcher(xml);
        int count = 0;
        while (m.find()) {
            // End tags are skipped while counting, so the index counts start tags only, same-name
            // nested ones included.
            if (!m.group(1).isEmpty()) { continue; }
            // The count is compared before it is incremented, so index 0 takes the first start
            // tag.
            if (count++ < index) { continue; }
            int start = m.start();
            int inner = m.end();
            if (m.group().endsWith("/>")) { return new int[] {start, inner, inner, inner}; }
            // depth counts open same-name elements, so the matching end tag closes the element
            // rather than the first one found. For example, '<a><a></a></a>' with index 0 ends at
            // the second '</a>'.
            int depth = 1;
            while (m.find()) {
                if (!m.group(1).isEmpty()) {
                    depth--;
                    if (depth == 0) { return new int[] {start, inner, m.start(), m.end()}; }
                } else if (!m.group().endsWith("/>")) {
                    depth++;
                }
            }
            // An element that is never closed gives null, just as if it were absent.
            return null;
        }
        return null;
    }

    private static String attribute(String startTag, String attr) {
        // The leading whitespace keeps "id" from matching "pid". The backreference accepts either
        // kind of quote, and DOTALL lets a value span several lines.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(attr) + "\\s*=\\s*([\"'])(.*?)\\1", Pattern.DOTALL).matcher(startTag);
        return m.find() ? unescape(m.group(2)) : null;
    }

    private static String stripProlog(String xml) {
        return xml.replaceAll("(?s)<\\?.*?\\?>|<!--.*?-->|<!DOCTYPE[^>]*>", "");
    }

    private static String element(String tag, String value) {
        return "    <" + tag + ">" + escape(value) + "</" + tag + ">\n";
    }

    private static String escape(String text) {
        if (text == null) { return ""; }
        // '&' is replaced first so the entities added afterwards are not escaped a second time. A
        // null input becomes "".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String text) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
