package com.sytetix.protocol.vap.datamodel;

/**
 * A single key/value constraint on the option tree of an option_req.
 */
public class Qualifier extends VapDataType
{
    private String key;
    private String value;

    public Qualifier(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append(" key: ").append(key);
        str.append(", value: ").append(value);
    }
}
