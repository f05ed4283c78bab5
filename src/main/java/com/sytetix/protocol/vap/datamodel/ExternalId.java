/*
 * Names an object in another system by the pair of id and type, and both equality and hash use
 * that pair alone, so two instances with the same pair act as one key in sets and maps.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.LangUtil;

/**
 * An id of a directory object in an outside system; type names the system or use.
 */
public class ExternalId extends VapDataType
{
    private String id;
    private String type;

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append(" id: ").append(id);
        str.append(", type: ").append(type);
    }

    /**
     * Equal only to an ExternalId, or a subclass instance, whose id and type both match by
     * LangUtil.safeEquals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof ExternalId))
            return false;
        ExternalId e = (ExternalId) obj;
        return LangUtil.safeEquals(id, e.id) && LangUtil.safeEquals(type, e.type);
    }

    /**
     * Uses the same two fields as equals, a null counting as 0: id "a" (hash 97) with a null type
     * gives 31 * 97 = 3007.
     */
    @Override
    public int hashCode()
    {
        return 31 * (id != null ? id.hashCode() : 0) + (type != null ? type.hashCode() : 0);
    }
}
