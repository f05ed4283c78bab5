/*
 * Holds whether single sign-on is used, as one of the three USE_ constants, and which provider
 * types apply; in this class only getDefaultSSOConfiguration assigns a value.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.Set;

public class SSOConfiguration extends VapDataType
{
    public static final String USE_NEVER = "never";
    public static final String USE_ALLOWED = "allowed";
    public static final String USE_ALWAYS = "always";
    // Use of SSO: (allowed, never, always)
    private String                  use;
    private Set<SsoProviderType>    providers;

    public String getUse()
    {
        return use;
    }

    public Set<SsoProviderType> getProviders()
    {
        return providers;
    }

    @Override
    protected void appendFieldsToString(StringBuffer str)
    {
        super.appendFieldsToString(str);
        str.append(" use: ");
        str.append(use);
        str.append(", ");
        str.append(" providers: ");
        str.append(providers);
    }


    /**
     * Returns a new configuration with use set to never and providers left null.
     */
    public static SSOConfiguration getDefaultSSOConfiguration()
    {
        SSOConfiguration config = new SSOConfiguration();
        config.use = USE_NEVER;
        return config;
    }
}
