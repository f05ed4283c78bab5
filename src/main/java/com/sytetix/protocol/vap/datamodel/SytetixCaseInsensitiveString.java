/*
 * Wraps an ICU CaseInsensitiveString so that strings differing only in letter case compare and
 * hash as equal, while still going through Java serialization. The ICU object is transient:
 * writeObject stores only its plain text, and readObject rebuilds the wrapper from that text.
 */
package com.sytetix.protocol.vap.datamodel;

import com.ibm.icu.util.CaseInsensitiveString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Logger;

/**
 * A serializable wrapper for a CaseInsensitiveString from the IBM ICU library.
 **/
public class SytetixCaseInsensitiveString implements Serializable
{
    private static Logger log = Logger.getLogger(SytetixCaseInsensitiveString.class.getName());

    /**
     * Rebuilt in readObject from the serialized string, because default serialization skips
     * transient fields.
     */
    private transient CaseInsensitiveString caseInsensitiveString;

    public SytetixCaseInsensitiveString (String string)
    {
        caseInsensitiveString = new CaseInsensitiveString(string);
    }

    @Override
    public int hashCode ()
    {
        // Delegates to the wrapped ICU object, so equal wrappers hash alike and work as map or set
        // keys.
        return caseInsensitiveString.hashCode();
    }

    @Override
    public boolean equals (Object obj)
    {
        // A null argument also takes the else branch, since instanceof is false for null, and so
        // logs a severe message.
        if (obj instanceof SytetixCaseInsensitiveString)
        {
            return ((SytetixCaseInsensitiveString) obj).caseInsensitiveString.equals(caseInsensitiveString);
        }
        else
        {
            log.severe("Case insensitive string compared with an object of a different type");
            return false;
        }
    }

    @Override
    public String toString ()
    {
        return caseInsensitiveString.getString();
    }

    /**
     * Custom serialization: only the underlying string is written, since the wrapped object is transient
     */
    private void writeObject (ObjectOutputStream out) throws IOException
    {
        out.writeObject(caseInsensitiveString.getString());
    }

    private void readObject (ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        try
        {
            caseInsensitiveString = new CaseInsensitiveString((String) in.readObject());
        }
        catch (Exception e)
        {
            // Any failure, including a non-String object in the stream, comes out as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
