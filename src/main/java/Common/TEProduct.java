/*
 * Plain holder of a product's details: codes, per-item and base shipping as floats, price tiers,
 * flags and one layout per orientation. generatePrintXML reads its plucode, shipping, price tiers
 * and superselfie.
 */
package Common;

import java.util.List;

public class TEProduct {
    public String name;
    public String icon;
    public String plucode;
    public String productid;
    public int priority;
    public String digitaldownload;
    public float itemshipping;
    public float baseshipping;
    public List<TEPrice> price;
    public String notify;
    public boolean superselfie;
    public TEPAR landscape;
    public TEPAR portrait;
    public String productfolder;
}
