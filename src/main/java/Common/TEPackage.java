/*
 * Plain holder of a package's code, priority, price and title, with rule and price lists that stay
 * null until set.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPackage {
    public String code;
    public int priority;
    public double price;
    public String title;
    public DefaultListModel<TEPackageRule> rules;
    public DefaultListModel<TEPrice> prices;
}
