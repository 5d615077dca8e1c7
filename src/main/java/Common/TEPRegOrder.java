/*
 * One registration's order, holding packages and add-ons both as comma-separated code strings and
 * as resolved lists, plus totals, status and text fields. The lists are filled from one of two
 * sources. Either the code strings are looked up in the package folder groups, with add-ons taken
 * only from the group named _addons, or a pre-order's JSON packages array supplies codes, names
 * and prices directly, with add-ons nested in each package. Each populate method builds a new list
 * in place of the old one, so calling it again does not append.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegOrder {
    public int regid;
    public String packagesString;
    public String addonsString;
    public String ordertext;
    public String promocode;
    public String fields;
    public String notes;
    public String fastPassStatus;
    public double subtotal;
    public double tax;
    public double total;
    public double discount;
    public int quantity;
    public boolean fastpass;
    public int orderstatus;
    public DefaultListModel<TEPRegPackage> packages = new DefaultListModel<>();
    public DefaultListModel<TEPRegAddon> addons = new DefaultListModel<>();

    /* packages of the comma-separated codes, from the registration packages folder */
    public void populatePackages() {
        // The folder is read again on every call, so edits to package files are picked up.
        packages = new DefaultListModel<>();
        DefaultListModel<TEPRegGroupProduct> groups = CRegPackage.getRegGroupProductContents();
        for (String code : codes(packagesString)) {
            // A code with no match is dropped silently. A repeated code adds the same package
            // object again.
            TEPRegPackage found = find(groups, code, false);
            if (found != null) {
                packages.addElement(found);
            }
        }
    }

    /* add-ons of the comma-separated codes, from the add-ons group */
    public void populateAddons() {
        addons = new DefaultListModel<>();
        DefaultListModel<TEPRegGroupProduct> groups = CRegPackage.getRegGroupProductContents();
        for (String code : codes(addonsString)) {
            TEPRegPackage found = find(groups, code, true);
            if (found != null) {
                // Add-ons are copied into new TEPRegAddon objects, while packages are shared from
                // the group list.
                addons.addElement(addon(found.code, found.title, found.price));
            }
        }
    }

    /* packages of a pre-order's packages array */
    public void populatePackages(String json) {
        packages = new DefaultListModel<>();
        String[] items = CJson.getJsonArray(json);
        // A null array leaves the list empty.
        for (int i = 0; items != null && i < items.length; i++) {
            TEPRegPackage trp = new TEPRegPackage();
            trp.code = CJson.parseJsonString(items[i], "code");
            trp.title = CJson.parseJsonString(items[i], "name");
            trp.price = price(CJson.parseJsonString(items[i], "price"));
            packages.addElement(trp);
        }
    }

    /* add-ons of every package of a pre-order's packages array */
    public void populateAddons(String json) {
        addons = new DefaultListModel<>();
        String[] items = CJson.getJsonArray(json);
        for (int i = 0; items != null && i < items.length; i++) {
            // Add-ons of all packages go into one flat list. A package whose addons lookup returns
            // null adds none.
            String[] itemAddons = CJson.parseJsonArrayA(items[i], "addons");
            for (int j = 0; itemAddons != null && j < itemAddons.length; j++) {
                addons.addElement(addon(CJson.parseJsonString(itemAddons[j], "code"), CJson.parseJsonString(itemAddons[j], "name"), price(CJson.parseJsonString(itemAddons[j], "price"))));
            }
        }
    }

    private static String[] codes(String list) {
        // For example, " A1 , b2,C3 " gives A1, b2 and C3, while null or blank gives no codes.
        return (list == null || list.isBlank()) ? new String[0] : list.trim().split("\\s*,\\s*");
    }

    private static TEPRegPackage find(DefaultListModel<TEPRegGroupProduct> groups, String code, boolean addon) {
        for (int i = 0; i < groups.size(); i++) {
            TEPRegGroupProduct group = groups.get(i);
            // When addon is true only the _addons group is searched, matched ignoring case;
            // otherwise every other group is. The first code match wins, in folder-name order.
            if (group.groupname.equalsIgnoreCase("_addons") != addon) {
                continue;
            }
            for (int j = 0; j < group.packagelist.size(); j++) {
                if (group.packagelist.get(j).code.equalsIgnoreCase(code)) {
                    return group.packagelist.get(j);
                }
            }
        }
        return null;
    }

    private static TEPRegAddon addon(String code, String name, double price) {
        TEPRegAddon tra = new TEPRegAddon();
        tra.code = code;
        tra.name = name;
        tra.price = price;
        return tra;
    }

    /**
     * parseDouble also throws on null, so a missing value gives 0.0 as well.
     */
    private static double price(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0.0;
        }
    }
}
