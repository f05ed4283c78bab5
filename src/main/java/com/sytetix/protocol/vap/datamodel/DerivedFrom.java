/*
 * Holds one score input behind getters alone, with no setter or constructor in this class, and
 * adds its seven fields to the toString text that VapDataType builds.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.Date;

/**
 * One input a score was derived from (a MEWS component or a SIRS criterion).
 */
public class DerivedFrom extends VapDataType
{
    private String name;
    private String value;
    private String unit;
    private String interpretation;
    private String status;
    /**
     * The field and its getter keep the underscore of the protocol name, unlike Vital's
     * getEffectiveTimestamp.
     */
    private Date effective_timestamp;
    /**
     * A primitive, so an absent index reads as 0 and never as null.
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

    public String getInterpretation()
    {
        return interpretation;
    }

    public String getStatus()
    {
        return status;
    }

    public Date getEffective_timestamp()
    {
        return effective_timestamp;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Calls super first so the base fields come before these; a null field is appended as the text
     * null.
     */
    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append(" name: ").append(name);
        str.append(", value: ").append(value);
        str.append(", unit: ").append(unit);
        str.append(", interpretation: ").append(interpretation);
        str.append(", status: ").append(status);
        str.append(", effective_timestamp: ").append(effective_timestamp);
        str.append(", index: ").append(index);
    }
}
