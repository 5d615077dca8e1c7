/*
 * Plain holder of a shipping address with its email and phone.
 */
package Common;

public class TEPShipping {
    public String name;
    public String address;
    public String city;
    public String state;
    public String postalcode;
    public String country;
    public String email;
    public String phone;
}
