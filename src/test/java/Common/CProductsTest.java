/*
 * Tests CProducts against real files in the working directory: product templates, package files,
 * the optional teps package layout, print and cart XML, proof images, checkout into Prints and
 * ProductUploads, kiosk packages, receipts and pricing rules. Before each test, every folder it
 * uses is deleted and rebuilt. A settings file with zero sales tax is written, along with a mug
 * product that has two price tiers and two layouts, and a plain print product. Small helpers write
 * files, read one XML tag back through CXml, draw solid-colour PNGs, and build cart items, package
 * files and prints, so each test states only its inputs and the result it expects.
 */
package Common;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CProductsTest {
    /**
     * Layout body shared by both mug orientations. It is a 40×20 canvas: an image layer fills the
     * left 20×20, and a graphic layer at x=20 draws frame.png. The portrait copy replaces 40 with
     * 30, giving the width of 30 that the product test checks. Attribute values use both double
     * and single quotes.
     */
    static final String LAYERS = "<width>40</width><height>20</height><layer type=\"image\" zindex=\"1\"><startx>0</startx>"
        + "<starty>0</starty><width>20</width><height>20</height></layer><layer type='graphic' zindex='2'><startx>20</startx>"
        + "<starty>0</starty><width>20</width><height>20</height><filename>frame.png</filename></layer>";

    @BeforeEach
    void clean() throws IOException {
        for (String f : new String[] {"Products", "Packages", "Cart", "Prints", "ProductUploads", "KioskPackages", "KioskAlaCart", "teps", "photos"}) {
            if (Files.exists(Path.of(f))) {
                // Sorting the walk in reverse puts each file ahead of its folder, so folders are
                // already empty when File.delete reaches them.
                try (Stream<Path> s = Files.walk(Path.of(f))) { s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
            }
        }
        // Each test starts with zero sales tax. The helper also adds searchfolder=photos, which is
        // where the proof test's a.png is written.
        settings("salestax=0");
        // The name holds an escaped ampersand that must read back as "Mug & Co". Priority 2 places
        // the mug after the print product (priority 1) in getProducts. The base attribute and the
        // value of the shipping element become baseshipping 2.5 and itemshipping 1.5.
        write("Products/mug/teplate.xml", "<?xml version=\"1.0\"?><product><name>Mug &amp; Co</name><plucode>MUG</plucode>"
            + "<productid>mug</productid><priority>2</priority><shipping base=\"2.5\">1.5</shipping><price><quantity start='1'>10</quantity>"
            + "<quantity start='3'>8</quantity></price><landscape>" + LAYERS + "</landscape><portrait>" + LAYERS.replace("40", "30")
            + "</portrait></product>");
        write("Products/print/teplate.xml", "<product><name>Print</name><plucode>PRINT</plucode><priority>1</priority></product>");
    }

    static void settings(String... lines) throws IOException {
        // Rewrites the whole file on each call, so any setting not passed again is dropped.
        Files.writeString(Path.of("settings.properties"), String.join("\n", lines) + "\nsearchfolder=photos\n");
    }

    static void write(String path, String content) throws IOException {
        Files.createDirectories(Path.of(path).getParent());
        Files.writeString(Path.of(path), content);
    }

    static String xml(String path, String tag) throws IOException {
        // Answers the text of the first occurrence (index 0) of the tag in the file.
        return CXml.parseXMLString(Files.readString(Path.of(path)), tag, 0);
    }

    static void png(String path, int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        Files.createDirectories(Path.of(path).getParent());
        ImageIO.write(img, "png", new File(path));
    }

    static TEPCartItem item(String plu, int qty, double price) {
        TEPCartItem i = new TEPCartItem();
        i.plucode = plu;
        // The image path is the lower-cased PLU plus .png; the receipt test looks for it as
        // mug.png.
        i.imagepath = plu.toLowerCase() + ".png";
        i.quantity = qty;
        i.unitprice = price;
        return i;
    }

    static DefaultListModel<TEPCartItem> cart(TEPCartItem... items) {
        DefaultListModel<TEPCartItem> c = new DefaultListModel<>();
        for (TEPCartItem i : items) { c.addElement(i); }
        return c;
    }

    static String describe(DefaultListModel cart) {
        String s = "";
        for (int i = 0; i < cart.size(); i++) {
            TEPCartItem t = (TEPCartItem) cart.get(i);
            s += t.plucode + " " + t.quantity + "@" + t.unitprice + ";";
        }
        return s;
    }

    static void pkg(String code, int priority, double price, String rules, String pricing) throws IOException {
        // Writes Packages/<code>.xml, using the code as title and inserting the rule XML and the
        // pricing XML exactly as passed.
        write("Packages/" + code + ".xml", "<package><packagecode>" + code + "</packagecode><packagetitle>" + code + "</packagetitle><priority>"
            + priority + "</priority><packageprice>" + price + "</packageprice><rules>" + rules + "</rules><pricing>" + pricing + "</pricing></package>");
    }

    static TEPrint print(String id, String image, int qty) {
        TEPrint p = new TEPrint();
        p.printid = id;
        p.imagepath = image;
        p.quantity = qty;
        // Every print uses the mug product, so the mug's price tiers, shipping and layouts apply
        // to it.
        p.product = CProducts.searchProductData("mug");
        return p;
    }

    @Test
    void productsAndTepsPackagesAreRead() throws IOException {
        DefaultListModel<TEProduct> products = CProducts.getProducts();
        assertEquals("Print", products.get(0).name);
        TEProduct mug = products.get(1);
        assertEquals("Mug & Co", mug.name);
        assertEquals("mug", mug.productfolder);
        // The second price tier starts at quantity 3 with a price of 8.0.
        assertEquals(3, mug.price.get(1).start);
        assertEquals(8.0, mug.price.get(1).price);
        assertEquals(1.5f, mug.itemshipping);
        assertEquals(2.5f, mug.baseshipping);
        assertEquals(30, mug.portrait.width);
        assertEquals("frame.png", mug.landscape.layer.get(1).filename);
        // Adding another product folder whose name contains "mug" must not change what
        // searchProductData("mug") answers.
        write("Products/tallmug/teplate.xml", "<product><name>Tall Mug</name><plucode>TMUG</plucode><priority>3</priority></product>");
        assertEquals("Mug & Co", CProducts.searchProductData("mug").name);

        // With usetepspackages on and tepsfolderpath=teps, packages are read from teps/Packages
        // and their layouts from teps/Templates.
        settings("usetepspackages=true", "tepsfolderpath=teps");
        write("teps/Packages/cal.xml", "<?xml version=\"1.0\"?><package name=\"Calendar\" plucode=\"CAL\"><price><quantity start=\"1\">20"
            + "</quantity></price><output><template><filepath>Cal/Calendar_LANDSCAPE.xml</filepath></template></output></package>");
        String layer = "<layer type=\"image\" zindex=\"1\" frame=\"{0,0,60,40}\"><name>photo</name></layer>";
        // Each frame is {x,y,w,h}, and a size may have a space after its comma. The filepath of
        // the graphic layer becomes the layer's filename.
        write("teps/Templates/Cal/Calendar_LANDSCAPE.xml", "<template><layout size=\"{60, 40}\">" + layer
            + "<layer type=\"graphic\" zindex=\"2\" frame=\"{5,6,10,12}\"><filepath>logo.png</filepath></layer></layout></template>");
        write("teps/Templates/Cal/Calendar_PORTRAIT.xml", "<template><layout size=\"{40,60}\">" + layer + "</layout></template>");
        // The package points at Calendar_LANDSCAPE.xml, and the matching _PORTRAIT file supplies
        // the portrait layout: height 60 with one layer.
        TEProduct cal = CProducts.getTEPSPackages().get(0);
        assertEquals(20.0, cal.price.get(0).price);
        assertEquals(2, cal.landscape.layer.size());
        assertEquals("logo.png", cal.landscape.layer.get(1).filename);
        assertEquals(60, cal.portrait.height);
        assertEquals(1, cal.portrait.layer.size());
        assertEquals("Calendar", CProducts.searchProductData("cal").name);
        /* a short template name takes the default _LANDSCAPE and _PORTRAIT files */
        write("teps/Packages/tag.xml", "<package name=\"Tag\" plucode=\"TAG\"><output><template><filepath>Tag.xml</filepath></template></output></package>");
        write("teps/Templates/Tag_PORTRAIT.xml", "<template><layout size=\"{30,50}\">" + layer + "</layout></template>");
        assertEquals(50, CProducts.searchProductData("tag").portrait.height);
    }

    @Test
    void printAndCartFilesAndProofImage() throws IOException {
        png("photos/a.png", 30, 20, Color.RED);
        png("Products/mug/assets/frame.png", 8, 8, Color.BLUE);
        TEPrint p = print("p1", "a.png", 1);
        // The shipping written is 4.0, the base 2.5 plus the item 1.5 for a quantity of 1.
        CProducts.savePrintFile(p, "10.0.0.1", "IMG9");
        assertEquals("MUG", xml("Prints/p1.xml", "plucode"));
        assertEquals("4.0", xml("Prints/p1.xml", "shipping"));
        assertEquals("IMG9", xml("Prints/p1.xml", "imgcode"));
        // The cart copy is written to Cart/<remote address>/<printid>.xml.
        CProducts.saveCartFile(p, "10.0.0.1");
        assertEquals("10.0.0.1", xml("Cart/10.0.0.1/p1.xml", "remoteaddress"));

        // The proof uses the 40-wide landscape layout. The red photo fills x 0–19 and the blue
        // frame, read from the product's assets folder, fills x 20–39. The points (10,10) and
        // (30,10) sample one colour each.
        assertTrue(CProducts.saveCartImage(p, "10.0.0.1"));
        BufferedImage proof = ImageIO.read(new File("Cart/10.0.0.1/p1.png"));
        assertEquals(40, proof.getWidth());
        assertEquals(Color.RED.getRGB(), proof.getRGB(10, 10));
        assertEquals(Color.BLUE.getRGB(), proof.getRGB(30, 10));

        // An image path that climbs out with ../ is refused: the call answers false and no PNG is
        // written.
        assertFalse(CProducts.saveCartImage(print("p2", "../x.png", 1), "10.0.0.1"));
        assertFalse(new File("Cart/10.0.0.1/p2.png").exists());
    }

    @Test
    void firstMetPackagePricesTheCart() throws IOException {
        // With no Packages folder yet, getTEPackages answers null, not an empty list.
        assertNull(CProducts.getTEPackages());
        pkg("DUO", 2, 25, "<rule totalqty=\"2\"><plucode>MUG</plucode></rule><rule><plucode>PRINT</plucode></rule>",
            "<item plucode=\"MUG\">6</item>");
        pkg("BIG", 1, 50, "<rule totalqty=\"5\"><plucode>MUG</plucode></rule>", "");
        // Packages come back sorted by priority, so BIG (priority 1) is first even though it was
        // written after DUO.
        DefaultListModel packages = CProducts.getTEPackages();
        assertEquals("BIG", ((TEPackage) packages.get(0)).code);
        TEPCartItem mugs = item("MUG", 3, 10);
        mugs.shipping = 4.25;
        // BIG needs five mugs and the cart has three, so it is skipped. DUO needs two mugs and a
        // print, so it adds a PACKAGE line at 25 and sets those lines to 0.0. The third mug is
        // split off at DUO's item price of 6 instead of 10.
        DefaultListModel priced = CProducts.applyPackages(cart(mugs, item("PRINT", 1, 5)), packages);
        assertEquals("PACKAGE 1@25.0;MUG 2@0.0;MUG 1@6.0;PRINT 1@0.0;", describe(priced));
        /* the line split by the package keeps its shipping once */
        assertEquals(4.25, ((TEPCartItem) CProducts.addShipping(priced).lastElement()).unitprice);
    }

    @Test
    void cartItemsCheckoutAndUploads() throws IOException {
        // A tax of 5% and printreceipt=true make checkout write a Receipt- file into Prints.
        settings("salestax=5", "printreceipt=true");
        String dir = "Cart/10.0.0.2/";
        // The columns are printid, PLU, quantity, price and shipping. Each row becomes an XML file
        // plus a placeholder .png in the cart folder.
        String[][] items = {{"m1", "MUG", "1", "10", "4"}, {"p1", "PRINT", "2", "5", "0"}, {"p2", "PRINT", "1", "5", "0"}};
        for (String[] i : items) {
            write(dir + i[0] + ".xml", "<print><printid>" + i[0] + "</printid><plucode>" + i[1] + "</plucode><imagepath>" + i[0]
                + ".png</imagepath><quantity>" + i[2] + "</quantity><price>" + i[3] + "</price><shipping>" + i[4] + "</shipping></print>");
            write(dir + i[0] + ".png", "png");
        }
        pkg("TWO", 1, 8, "<rule totalqty=\"2\"><plucode>PRINT</plucode></rule>", "");
        // A stray non-package file in Packages must not stop the checkout from pricing the cart.
        write("Packages/.DS_Store", "not a package");
        // getTEPCartItems lists the items as they are stored, with no packages applied.
        assertEquals("MUG 1@10.0;PRINT 2@5.0;PRINT 1@5.0;", describe(CProducts.getTEPCartItems("10.0.0.2")));
        // Deleting p2 leaves m1 and p1. p1's quantity of 2 alone meets TWO's rule of two prints.
        CProducts.deleteCartItem("10.0.0.2", "p2");
        assertEquals(2, CProducts.getTEPCartItems("10.0.0.2").size());

        // Records the log length so that only the text this checkout appends is examined.
        long logSize = new File("orders.log").length();
        TEPShipping ship = new TEPShipping();
        ship.city = "Oslo";
        CProducts.checkoutCartItems("10.0.0.2", "Ann", ship);

        File[] receipts = new File("Prints").listFiles((d, n) -> n.startsWith("Receipt-"));
        // Exactly one receipt is expected, since the setup removed Prints.
        assertEquals(1, receipts.length);
        /* package 8 + mug 10 + tax 5% of 18 = 0.90 + shipping 4 */
        assertEquals("22.90", xml(receipts[0].getPath(), "total"));
        // The print ends up in Prints and its cart image is removed. The mug goes to
        // ProductUploads together with a .shp file that holds the shipping city.
        assertTrue(new File("Prints/p1.xml").exists());
        assertFalse(new File(dir + "p1.png").exists());
        assertEquals("Oslo", xml("ProductUploads/m1.shp", "city"));
        assertTrue(new File("ProductUploads/m1.png").exists());
        String logged = Files.readString(Path.of("orders.log")).substring((int) logSize);
        assertTrue(logged.contains("MUG") && logged.contains("m1.png"), logged);
        // getProductUpload answers the path of the uploaded XML.
        assertEquals(new File("ProductUploads/m1.xml").getPath(), CProducts.getProductUpload());

        CProducts.deleteCartItems("10.0.0.2");
        // After all items are deleted, getCartItems answers an empty list.
        assertEquals(0, CProducts.getCartItems("10.0.0.2").size());
    }

    @Test
    void kioskPackagesReceiptAndFirstCode() throws IOException {
        // Package a has priority 2 and two items; its mug item carries minar and maxar, read back
        // as the strings given. Package b has priority 1 and sorts first.
        write("KioskPackages/a.xml", "<package><packagecode>K2</packagecode><packageprice>19.5</packageprice><title>Two</title>"
            + "<priority>2</priority><items><item plucode=\"MUG\" minar=\"1.2\" maxar=\"2\">Mug</item><item plucode=\"PRINT\">Print"
            + "</item></items></package>");
        write("KioskPackages/b.xml", "<package><packagecode>K1</packagecode><packageprice>9</packageprice><priority>1</priority></package>");
        write("KioskAlaCart/c.xml", "<package><packagecode>A1</packagecode><packageprice>3</packageprice></package>");
        DefaultListModel<TEPKioskPackage> kp = CProducts.getKioskPackages();
        assertEquals("K1", kp.get(0).code);
        assertEquals(19.5, kp.get(1).price);
        assertEquals("1.2", kp.get(1).items.get(0).minar);
        assertEquals("Print", kp.get(1).items.get(1).name);
        assertEquals("A1", CProducts.getKioskAlaCart().get(0).code);

        // SALESTAX and SHIPPING lines share the cart with the mugs. The ampersand in the customer
        // name must be escaped in the HTML, and each line shows "Qty 2 @ $10.0" followed by its
        // image path.
        String html = CProducts.generateReceipt(cart(item("MUG", 2, 10), item("SALESTAX", 1, 1), item("SHIPPING", 1, 0)), "X1", "Ann & Bo");
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("Ann &amp; Bo") && html.contains("Qty 2 @ $10.0<br>mug.png"));
        // The total 21.0 is 2 × 10 plus 1 of tax plus 0 of shipping, in the default locale's
        // currency format.
        assertTrue(html.contains(NumberFormat.getCurrencyInstance().format(21.0)));
        // Equal counts of "<div" and "</div>" pieces show that every div is closed.
        assertEquals(html.split("<div", -1).length, html.split("</div>", -1).length);

        // The part before the first comma is answered, or the whole string when there is no comma.
        assertEquals("A1", CProducts.firstCode("A1,B2"));
        assertEquals("A1", CProducts.firstCode("A1"));
    }

    @Test
    void pricingRules() throws IOException {
        /* tier by quantity: below the first start falls back to the first tier */
        for (String[] c : new String[][] {{"0", "10.0"}, {"2", "10.0"}, {"3", "8.0"}}) {
            // Quantities 0 and 2 both price at 10.0, and quantity 3 reaches the 8.0 tier.
            String printXml = CXml.generatePrintXML(print("t", "a.png", Integer.parseInt(c[0])), "x");
            assertEquals(c[1], CXml.parseXMLString(printXml, "price", 0));
        }
        /* a rule not met keeps the cart and its prices */
        pkg("DUO", 1, 25, "<rule totalqty=\"2\"><plucode>MUG</plucode></rule>", "");
        assertEquals("MUG 1@10.0;", describe(CProducts.applyPackages(cart(item("MUG", 1, 10)), CProducts.getTEPackages())));
        /* tax rounds up to the cent */
        DefaultListModel<TEPCartItem> taxed = CProducts.addTax(cart(item("MUG", 1, 9.99)), 5.0);
        // 5% of 9.99 is 0.4995, which becomes 0.5.
        assertEquals("MUG 1@9.99;SALESTAX 1@0.5;", describe(taxed));
    }
}
