/*
 * Plain holder of an add-on's code, name and price.
 */
package Common;

public class TEPRegAddon {
    public String code;
    public String name;
    public double price;
}
