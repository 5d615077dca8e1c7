/*
 * Plain holder of a quantity and a list of plucodes.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPackageRule {
    public int quantity;
    public DefaultListModel<String> plucodes;
}
