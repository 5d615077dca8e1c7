/*
 * Fixed folder and file names that the program opens as relative paths, so they resolve against
 * the process working directory. The two product folder names end with the platform separator, so
 * a file name can be appended to them directly; the other folder names have no trailing separator.
 */
package Bamboo;

import java.io.File;

public class Config {
    public static final String DEFAULT_PRODUCTS_FOLDER = "Products" + File.separator;
    public static final String DEFAULT_PRODUCTUPLOADS_FOLDER = "ProductUploads" + File.separator;
    public static final String DEFAULT_PACKAGES_FOLDER = "Packages";
    public static final String DEFAULT_CART_FOLDER = "Cart";
    public static final String DEFAULT_PRINTS_FOLDER = "Prints";
    public static final String DEFAULT_MACPOS_FOLDER = "MacPOS";
    public static final String KIOSK_PACKAGES_FOLDER = "KioskPackages";
    public static final String KIOSK_ALACART_FOLDER = "KioskAlaCart";
    public static final String SETTINGS_FILE = "settings.properties";
    /**
     * CDatabase opens this name as the SQLite file, CPrefs reads SETTINGS_FILE and CLog appends to
     * ORDERS_LOG.
     */
    public static final String DATABASE_FILE = "bamboo.db";
    public static final String REG_PACKAGES_FOLDER = "RegPackages";
    public static final String REGISTRATIONS_CSV = "registrations.csv";
    public static final String ORDERS_LOG = "orders.log";
}
