/*
 * Plain holder of one registration's contact and party details and a local flag. Its order sits in
 * tro, which may be null, and getRegForm then uses an empty order.
 */
package Common;

public class TEPReg {
    public int regid;
    public String code;
    public String name;
    public String lastname;
    public String email;
    public String phone;
    public String postalcode;
    public boolean optin;
    public String streetAddress;
    public String dateOfBirth;
    public String ageRange;
    public String partySize;
    public String childName;
    public boolean localregistration;
    public TEPRegOrder tro;
}
