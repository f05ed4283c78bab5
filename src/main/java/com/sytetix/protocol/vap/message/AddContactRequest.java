package com.sytetix.protocol.vap.message;

import com.sytetix.protocol.vap.datamodel.Contact;

import java.util.Date;

public class AddContactRequest extends VapMessage {

    /* *************************************
    *               Fields
    ***************************************/

    /**
     * The attributes of the new contact
     */
    private Contact contact;



    /*
    *              Constructors
    ***************************************/


    /**
     * Constructor specifying timestamp.
     */
    public AddContactRequest(String msgKey, Date sentTs, Contact contact) {
        // The constructor goes through reset, so construction and recycling assign the fields the
        // same way.
        reset(msgKey, sentTs, contact, true);
    }

    /**
     * Constructor that computes its own timestamp
     */
    public AddContactRequest(Contact contact) {
        this(generateKey(), now(), contact);
    }


    /**
     * Reset all fields
     */
    public VapMessage reset(String msgKey, Date sentTs, Contact contact, boolean unused) {

        super.reset("add_contact_req", msgKey, sentTs);
        this.contact = contact;
        return this;
    }


    /**
     * Reset using the current time as timestamp
     */
    public VapMessage reset(String msgKey, Contact contact) {

        return reset(msgKey, now(), contact, true);
    }


    /**
     * Reset generating its own key and using the current time as timestamp
     */
    public VapMessage reset(Contact contact) {

        return reset(generateKey(), now(), contact, true);
    }


    /**
     * Blank message for recycling
     */
    public VapMessage reset() {

        // Leaves a blank message: the type stays add_contact_req while the key, timestamp and
        // contact are null.
        return this.reset(null, null, null, true);
    }


    /* *************************************
    *          Printing and logging
    ***************************************/

    /**
     * Print only the fields of this class, after message type, timestamp, and key
     */
    protected void appendFieldsToString(StringBuffer buffer) {
        super.appendFieldsToString(buffer);
        // The contact is appended with no label, straight after the base fields.
        buffer.append(contact);
        buffer.append("\n");
    }


    /* *************************************
    *         Accessors and mutators
    ***************************************/

    public Contact getContact() {
        return contact;
    }

}
