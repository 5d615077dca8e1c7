/*
 * Mutable cart line holding print and product codes, an image, quantities, a unit price and a
 * nullable shipping value, plus a copy constructor.
 */
package Common;

public class TEPCartItem {
    public String printid;
    public String plucode;
    public String imagepath;
    public int quantity;
    public int chargeqty;
    public double unitprice;
    public Double shipping;
    public boolean product;

    public TEPCartItem() {
    }

    /**
     * Copies field by field. The String and Double values it shares are immutable, so changing one
     * item later leaves the other unchanged.
     */
    public TEPCartItem(TEPCartItem other) {
        printid = other.printid;
        plucode = other.plucode;
        imagepath = other.imagepath;
        quantity = other.quantity;
        chargeqty = other.chargeqty;
        unitprice = other.unitprice;
        shipping = other.shipping;
        product = other.product;
    }
}
