/*
 * Describes the app and device for identification. AndroidUserAgent fills it from Build and
 * resources, and MockUserAgent returns constants.
 */
package com.sytetix.android.lib.system;

public interface UserAgent {
    /**
     * Redeclared so that implementations supply a full description; Object already provides a
     * default.
     */
    public String toString();

    public String toShortString();

    public boolean isExternalBuild();

    public boolean isReleaseBuild();

    public String getAppName();

    public String getAppVersion();

    public String getLibSytetixVersion();

    public String getVapVersion();

    public String getDeviceId();

    public String getManufacturer();

    public String getModel();

    public String getAndroidVersion();
}
