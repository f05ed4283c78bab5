/*
 * Holds one vital sign behind getters only, adds its fields to the VapDataType toString text, and
 * compares and hashes on all five of its fields, so two readings that differ only in time are
 * different vitals.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.LangUtil;

import java.util.Date;

/**
 * One vital sign of a person; index is its tile position.
 */
public class Vital extends VapDataType
{
    private String name;
    private String value;
    private String unit;
    private Date effective_timestamp;
    /**
     * A primitive, so a vital without an index reads as 0 and takes part in equals and hashCode as
     * 0.
     */
    private int index;

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getUnit()
    {
        return unit;
    }

    /**
     * The getter is camel case while the field keeps the protocol's underscore name.
     */
    public Date getEffectiveTimestamp()
    {
        return effective_timestamp;
    }

    public int getIndex()
    {
        return index;
    }

    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append(" name: ").append(name);
        str.append(", value: ").append(value);
        str.append(", unit: ").append(unit);
        str.append(", effective_timestamp: ").append(effective_timestamp);
        str.append(", index: ").append(index);
    }

    /**
     * Checks the int index first, then the four nullable fields through LangUtil.safeEquals; only
     * a Vital, or a subclass instance, can match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Vital))
            return false;
        Vital v = (Vital) obj;
        return index == v.index &&
               LangUtil.safeEquals(name, v.name) &&
               LangUtil.safeEquals(value, v.value) &&
               LangUtil.safeEquals(unit, v.unit) &&
               LangUtil.safeEquals(effective_timestamp, v.effective_timestamp);
    }

    /**
     * Folds the same five fields as equals, nulls counting as 0: index 2 with every other field
     * null gives 62, 1922, 59582 and then 1847042.
     */
    @Override
    public int hashCode()
    {
        int result = index;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        result = 31 * result + (effective_timestamp != null ? effective_timestamp.hashCode() : 0);
        return result;
    }
}
