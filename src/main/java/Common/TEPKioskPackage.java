/*
 * Plain holder of a kiosk package's code, price, title, priority and icon, with an item list that
 * stays null until set.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPKioskPackage {
    public String code;
    public double price;
    public String title;
    public int priority;
    public String icon;
    public DefaultListModel<TEPKioskPackageItem> items;
}
