/*
 * Represents a directory contact: a person with names, title, phone, extension, email and
 * department. Every constructor except the one that takes an id funnels into the eight-argument
 * constructor, which hands Person a new DirectoryObjectId built from "user" and then stores the
 * fields. Setting a first or last name fills the display name while it still reads as unset.
 * equals compares ids first and falls back to contact fields. The text form is short or long
 * depending on a static flag shared through VapDataType.
 */
package com.sytetix.protocol.vap.datamodel;

public class Contact extends Person
{
    /**
     * isDisplayNameUnset treats this placeholder the same as a null or empty display name, so the
     * name setters may overwrite it.
     */
    public static final String DEFAULT_DISPLAY_NAME = "<no display name>";

    protected String first_name;
    protected String last_name;
    protected String title;
    protected String phone_num;
    protected String extension;
    protected String email;
    protected DirectoryObject department;

    public Contact(String first_name,
                   String last_name,
                   String displayName,
                   String title,
                   String phone_num,
                   String extension,
                   String email,
                   DirectoryObject department)
    {
        // The id must be passed to Person before any field is set. The display name is stored
        // through the superclass setter, not in a field of this class.
        super(new DirectoryObjectId("user"));

        this.first_name = first_name;
        this.last_name = last_name;
        super.setDisplayName(displayName);
        this.title = title;
        this.phone_num = phone_num;
        this.extension = extension;
        this.email = email;
        this.department = department;
    }

    public Contact(String first_name,
                   String last_name,
                   String title,
                   String phone_num,
                   String extension,
                   String email,
                   DirectoryObject department)
    {
        // Same as the full constructor with the display name left null.
        this(first_name, last_name, null, title, phone_num, extension,
             email, department);
    }

    public Contact(String first_name,
                   String last_name,
                   String displayName,
                   String phone_num,
                   String email)
    {
        // Leaves title, extension and department null.
        this(first_name, last_name, displayName, null, phone_num, null,
             email, null);
    }

    public Contact(String displayName, String phone_num, String email)
    {
        // Only display name, phone and email are filled; both name fields stay null.
        this(null, null, displayName, null, phone_num, null, email,
             null);
    }

    public Contact(String phone_num, String email)
    {
        // This targets the seven-argument constructor, where phone is the fourth argument and
        // email the sixth, so the names, title, extension and department end up null.
        this(null, null, null, phone_num, null, email, null);
    }

    public Contact(String phone_num)
    {
        this(phone_num, null);
    }

    public Contact()
    {
        this(null, null);
    }

    public Contact(DirectoryObjectId id)
    {
        // Bypasses the constructor chain and uses the given id as it is, so every contact field
        // stays null and no display name is set here.
        super(id);
    }

    @Override public boolean equals(Object otherObj)
    {
        if (otherObj instanceof Contact)
        {
            Contact otherContact = (Contact) otherObj;

            // Unequal ids always mean unequal contacts, whatever the other fields hold.
            if (!super.getObjId().equals(otherContact.getObjId()))
            {
                return false;
            }

            // assuming same user ID means same contact info and so returning true
            if (getObjId().getId() != null)
            {
                return true;
            }

            // Reached only when the id has no inner value. Phone, email, first name and last name
            // are checked in that order, and a field that is null on this side is skipped. For
            // example, this side has phone null and email "a", the other has phone "555" and email
            // "a": the result is true.
            if (getPhoneNum() != null && !getPhoneNum().equals(otherContact.getPhoneNum()))
            {
                return false;
            }
            else if (getEmail() != null && !getEmail().equals(otherContact.getEmail()))
            {
                return false;
            }
            else if (getFirstName() != null && !getFirstName().equals(otherContact.getFirstName()))
            {
                return false;
            }
            else if (getLastName() != null && !getLastName().equals(otherContact.getLastName()))
            {
                return false;
            }

            return true;
        }

        // A null argument also ends here, because instanceof is false for null.
        return false;
    }

    private boolean isDisplayNameUnset()
    {
        return super.getDisplayName() == null
                || super.getDisplayName().isEmpty()
                || super.getDisplayName().equals(DEFAULT_DISPLAY_NAME);
    }


    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);

        // The flag is static, so it switches the output of every Contact at once. The abridged
        // form shows only phone and extension; the full form lists the names through email, one
        // per line. Department appears in neither form.
        if(VapDataType.abridgePrintouts)
        {
            sb.append(", ");
            sb.append("phone: ");
            sb.append(phone_num);
            sb.append(", ");
            sb.append("ext: ");
            sb.append(extension);
        }
        else
        {
            sb.append("  first_name: ");
            sb.append(first_name);
            sb.append("\n");

            sb.append("  last_name: ");
            sb.append(last_name);
            sb.append("\n");

            sb.append("  title: ");
            sb.append(title);
            sb.append("\n");

            sb.append("  phone_num: ");

            sb.append(phone_num);
            sb.append("\n");

            sb.append("  extension: ");
            sb.append(extension);
            sb.append("\n");

            sb.append("  email: ");
            sb.append(email);
            sb.append("\n");
        }
    }

    public String getFirstName() { return first_name; }

    public void setFirstName(String first_name) {
        this.first_name = first_name;
        // Runs only while the display name reads as unset. For example, after setFirstName("Ann")
        // stores "Ann", a later setLastName("Lee") leaves "Ann" in place. Passing null here while
        // the display name is unset stores a null display name.
        if (isDisplayNameUnset()) {
            setDisplayName(first_name);
        }
    }

    public String getLastName() { return last_name; }

    public void setLastName(String last_name) {
        this.last_name = last_name;
        // Same rule as setFirstName, so whichever name setter runs first while the display name is
        // unset supplies it.
        if (isDisplayNameUnset()) {
            setDisplayName(last_name);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoneNum() {
        return phone_num;
    }

    public void setPhoneNum(String phone_num) {
        this.phone_num = phone_num;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public DirectoryObject getDepartment() {
        return department;
    }
    public void setDepartment(DirectoryObject department) {
        this.department = department;
    }
}
