/*
 * One price tier that applies from quantity start upward, tagged with a plucode.
 */
package Common;

public class TEPrice {
    public int start;
    public double price;
    public String plucode;
}
