/*
 * Adds a device contact id and a relationship to a Contact. The name, address, phone and optional
 * direct-dial arguments go into Contact's eight-argument constructor with the remaining slots
 * null, and the two extra fields are added to the toString output.
 */
package com.sytetix.android.lib.system;

import com.sytetix.protocol.vap.datamodel.Contact;

public class DeviceContact extends Contact
{
    String relationship;
    String deviceContactId;

    public DeviceContact(String aFirstName, String aLastName, String anAddress, String aPhone) {
        super(aFirstName, aLastName, null, null, anAddress, null, aPhone, null);
    }

    public DeviceContact(String aFirstName, String aLastName, String aDirectDial, String anAddress, String aPhone)
    {
        super(aFirstName, aLastName, aDirectDial, null, anAddress, null, aPhone, null);
    }

    /**
     * Sets only the id; every Contact field keeps whatever the Contact no-arg constructor leaves,
     * and relationship stays null.
     */
    public DeviceContact(String aDeviceContactId)
    {
        deviceContactId = aDeviceContactId;
    }

    /**
     * Runs after the superclass fields and adds two indented lines; unset fields print as "null".
     */
    @Override
    protected void appendFieldsToString(StringBuffer buf)
    {
        super.appendFieldsToString(buf);
        buf.append("  deviceContactId: ");
        buf.append(deviceContactId);
        buf.append("\n");
        buf.append("  relationship: ");
        buf.append(relationship);
        buf.append("\n");
    }

    public String getRelationship()
    {
        return relationship;
    }

    public void setRelationship(String aRelationship)
    {
        relationship = aRelationship;
    }

    public String getDeviceContactId()
    {
        return deviceContactId;
    }

    public void setDeviceContactId(String aDeviceContactId)
    {
        deviceContactId = aDeviceContactId;
    }

}
