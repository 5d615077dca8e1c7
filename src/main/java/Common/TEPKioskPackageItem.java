/*
 * Plain holder of four strings: code, minar, maxar and name.
 */
package Common;

public class TEPKioskPackageItem {
    public String code;
    public String minar;
    public String maxar;
    public String name;
}
