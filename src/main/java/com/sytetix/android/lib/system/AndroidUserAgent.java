/*
 * Describes the running app and device as user-agent strings. Device facts come from
 * android.os.Build and AndroidOsUtil and are captured once per instance at construction. The app,
 * library and VAP versions and the release flag are read from resources on each call. The device
 * id and the external-build flag are static, so every instance shares them: the id is read when
 * the class loads and can be replaced through setDeviceId.
 */
package com.sytetix.android.lib.system;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.sytetix.android.lib.R;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.util.StringUtil;

public class AndroidUserAgent implements UserAgent
{

    private String manufacturer;
    private String model;
    private String androidVersion;
    private String macAddress;
    private Resources resources;
    /**
     * Static and false until setIsExternalBuild is called; it is never derived from resources or
     * Build.
     */
    private static boolean isExternalBuild;
    private static String deviceId;
    static {
        deviceId = AndroidOsUtil.getDeviceId();  // called statically so we only need to get it for the app once
    }
    private String brand;
    private String build;
    private String kernel;
    private Integer androidSdkVersion;

    /**
     * Device fields and the MAC address are read once here. The Resources are kept so that the
     * version strings and the release flag are looked up on every call.
     */
    public AndroidUserAgent(Context ctx)
    {
        brand = Build.BRAND;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        androidVersion = Build.VERSION.RELEASE;
        androidSdkVersion = Build.VERSION.SDK_INT;
        build = Build.ID;
        kernel = AndroidOsUtil.getKernelVersion();

        resources = ctx.getResources();
        macAddress = AndroidOsUtil.getMacAddress(ctx);
    }

    /**
     * The format piece ends in a space and the next piece begins with one, so the output reads as
     * "App/1.0 release build  (maker brand model; ..." with two spaces before the parenthesis.
     */
    public String toString()
    {
        // Full one-line description, including MAC address and serial, in the form "name/version
        // release build (maker brand model; Android x,sdk kernel k build b MAC m, serial s)
        // libSytetix/v VAP/v".
        return getAppName() + "/" + getAppVersion()
                + String.format(" %s build ", isReleaseBuild() ? "release":"debug")
                + " (" + manufacturer + " " + brand + " " + model + "; "
                + "Android " + androidVersion + "," + androidSdkVersion + " kernel " + kernel + " build " + build + " MAC " + macAddress + ", serial " + deviceId + ")"
                + " libSytetix/" + getLibSytetixVersion()
                + " VAP/" + getVapVersion();
    }

    /**
     * Leaves out all device details, giving for example "App/1.0; libSytetix/2.1; VAP/3.1".
     */
    public String toShortString()
    {
        return this.getAppName() + "/" + this.getAppVersion() + "; libSytetix/"
                + this.getLibSytetixVersion() + "; VAP/" + this.getVapVersion();
    }

    public String getAppName()
    {
        return resources.getString(R.string.app_name);
    }

    public String getAppVersion()
    {
        return resources.getString(R.string.app_version);
    }

    public String getLibSytetixVersion()
    {
        return resources.getString(R.string.libvoalte_version);
    }

    public String getVapVersion()
    {
        return resources.getString(R.string.vap_version);
    }

    public boolean isExternalBuild() {
        return isExternalBuild;
    }

    public boolean isReleaseBuild() {
        return resources.getBoolean(R.bool.release_build);
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    /**
     * A null or empty id is ignored, so the id read at class load, or the last non-empty one set,
     * stays in use.
     */
    public static void setDeviceId(String aDeviceId) {
        if (StringUtil.isNullOrEmpty(aDeviceId)) {
            return;
        }
        deviceId = aDeviceId;
    }

    public static void setIsExternalBuild(boolean isExternalBuild) {
        AndroidUserAgent.isExternalBuild = isExternalBuild;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel()
    {
        return model;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

}
