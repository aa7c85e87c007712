/*
 * Plain data holder for an account: contact details, locality, packages, language, an anonymous
 * flag and a guest id.
 */
package sk.quavebex.tinetmobile.data;

import java.util.ArrayList;

public class Account{
    public String name;
    public int localityId;
    public String country;
    public String address;
    public String email;
    public String phone;
    public ArrayList<Package> packages;
    public String identifier;
    public String birthDate;
    public String language;
    public String city;
    public boolean anonymous;
    public int guestId;

}
