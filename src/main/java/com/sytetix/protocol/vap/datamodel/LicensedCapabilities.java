package com.sytetix.protocol.vap.datamodel;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class representing capabilities that a user has been been granted.
 * This class contains capability flags that are currently granted, and does
 * not contain other information that may be specified in the license, such as client config items.
 */
public class LicensedCapabilities implements Serializable {
    /**
     * The possible types of clients that can be determined from having a set of capabilities.
     */
    public enum ClientType { UNKNOWN, SYTETIX_ONE, SYTETIX_ME, SYTETIX_MESSENGER }

    /**
     * This capability is granted if the user's phone number is dialable (i.e. the
     * user can be on a call.
     */
    private Boolean callable;

    /**
     * This capability is granted if the user has access to public facing VMP servers
     * (i.e. that are outside of the user's facility).
     */
    private Boolean external_access;

    public LicensedCapabilities(Boolean callable, Boolean external_access) {
        this.callable = callable;
        this.external_access = external_access;
    }
    
    /**
     * Used to create a valid LicensedCapabilities object from an existing enum of client type.
     *
     * @param clientType The client type to translate into a valid LicensedCapabilities object.
     */
    public LicensedCapabilities(ClientType clientType) {
        // A null clientType makes this switch throw NullPointerException. UNKNOWN leaves both
        // flags null, and getClientType maps that back to UNKNOWN, so every type round-trips.
        switch (clientType) {
            case SYTETIX_ONE:
                callable = true;
                external_access = false;
                break;
            case SYTETIX_ME:
                callable = false;
                external_access = true;
                break;
            case SYTETIX_MESSENGER:
                callable = false;
                external_access = false;
                break;
            default:
                callable = null;
                external_access = null;
                break;
        }
    }

    public Boolean getCallable() {
        return callable;
    }

    public void setCallable(Boolean callable) {
        this.callable = callable;
    }

    public Boolean getExternalAccess() {
        return external_access;
    }

    public void setExternalAccess(Boolean external_access) {
        this.external_access = external_access;
    }

    /**
     * @return The corresponding client type for the set of capabilities or UNKNOWN
     * if the client type cannot be determined from the capabilities.
     */
    public ClientType getClientType() {
        ClientType clientType = ClientType.UNKNOWN;
        // Either flag being null gives UNKNOWN. Of the four non-null combinations, only callable
        // together with external access has no client type.
        if ((null != callable) && (null != external_access)) {
            if (callable.booleanValue()) {
                if (!external_access.booleanValue()) {
                    clientType = ClientType.SYTETIX_ONE;
                }
                // else UNKNOWN
            } else {
                clientType = external_access.booleanValue() ? ClientType.SYTETIX_ME : ClientType.SYTETIX_MESSENGER;
            }
        }

        return clientType;
    }

    @Override
    public String toString() {
        return "LicensedCapabilities{" + "callable=" + callable + ", external_access=" + external_access + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicensedCapabilities that = (LicensedCapabilities) o;

        // Objects.equals counts two nulls as equal, so two objects built from UNKNOWN are equal.
        if (!Objects.equals(callable, that.callable)) return false;
        if (!Objects.equals(external_access, that.external_access)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Boolean hashes are 1231 for true and 1237 for false, and null hashes to 0. SYTETIX_ONE
        // gives 31 * 1231 + 1237 = 39398.
        int result = Objects.hashCode(callable);
        result = 31 * result + Objects.hashCode(external_access);
        return result;
    }
}
