/*
 * One print order: id, image, quantity, code and a product that may be null.
 */
package Common;

public class TEPrint {
    public String printid;
    public String imagepath;
    public int quantity;
    public String code;
    public TEProduct product;
}
