/*
 * Plain holder of a package's code, title and price.
 */
package Common;

public class TEPRegPackage {
    public String code;
    public String title;
    public double price;
}
