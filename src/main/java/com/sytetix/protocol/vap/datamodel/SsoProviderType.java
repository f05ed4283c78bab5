/*
 * Describes one SSO provider by its button name and login URL, and both equality and hash use
 * these two fields alone, so equal providers collapse in sets and maps.
 */
package com.sytetix.protocol.vap.datamodel;

import com.sytetix.protocol.util.LangUtil;

/**
 * An SSO identity provider: the name shown on its login button and the login URL.
 */
public class SsoProviderType extends VapDataType
{
    private String name;
    private String url;

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append(" name: ").append(name);
        str.append(", url: ").append(url);
    }

    /**
     * Equal only to an SsoProviderType, or a subclass instance, whose name and url both match by
     * LangUtil.safeEquals.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof SsoProviderType))
            return false;
        SsoProviderType p = (SsoProviderType) obj;
        return LangUtil.safeEquals(name, p.name) && LangUtil.safeEquals(url, p.url);
    }

    /**
     * Uses the same fields as equals, a null counting as 0: name "x" (120) and url "y" (121) give
     * 31 * 120 + 121 = 3841.
     */
    @Override
    public int hashCode()
    {
        return 31 * (name != null ? name.hashCode() : 0) + (url != null ? url.hashCode() : 0);
    }
}
