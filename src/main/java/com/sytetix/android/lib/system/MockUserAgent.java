/*
 * Implements UserAgent with fixed strings and no device or resource access, and both build flags
 * are false. toString is not overridden, so it returns Object's default form rather than an agent
 * description.
 */
package com.sytetix.android.lib.system;

public class MockUserAgent implements UserAgent
{

    /**
     * A fixed "Sytetix 3.6", which does not follow the name/version; libSytetix/...; VAP/...
     * layout that AndroidUserAgent produces.
     */
    public String toShortString()
    {
        return "Sytetix 3.6";
    }

    public String getAppName()
    {
        return "Unnamed libSytetix App";
    }

    public String getAppVersion()
    {
        return "(3.6.0)";
    }

    public String getLibSytetixVersion()
    {
        return "3.6";
    }

    public String getVapVersion()
    {
        return "3.1.0";
    }

    public String getDeviceId() {
        return "mockedDeviceId";
    }

    public boolean isExternalBuild() {
        return false;
    }

    public boolean isReleaseBuild() {
        return false;
    }

    public String getManufacturer() {
        return "mockManufacturer";
    }

    public String getModel() {
        return "mockModel";
    }

    public String getAndroidVersion() {
        return "mockAndroidVersion";
    }

}
