/*
 * Stores nine service run options (stickiness flag, relaunch mode, launch activity class name,
 * foreground flag, foreground notification title, description and icon, restart-broadcast flag and
 * its target ComponentName) and carries them through an Android Parcel. writeToParcel and the
 * private Parcel constructor must write and read the fields in exactly the same order, since a
 * Parcel stores no field names. Booleans travel as ints and the relaunch mode as its ordinal.
 */
package com.sytetix.android.lib.service.server;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

public class SytetixServiceRunConfiguration implements Parcelable {

    /**
     * Travels by ordinal, so reordering or inserting constants changes how written values read
     * back; currently NONE is 0, RELAUNCH_ACTIVITY_ON_START 1 and
     * RELAUNCH_ACTIVITY_ON_MESSAGE_RECEPTION 2.
     */
    public static enum RelaunchMode {
        NONE,
        RELAUNCH_ACTIVITY_ON_START,
        RELAUNCH_ACTIVITY_ON_MESSAGE_RECEPTION
    }

    private boolean makeServiceSticky;
    private RelaunchMode relaunchMode;
    private String launchActivityClassName;
    private boolean runInForeground;
    private String foregroundNotificationTitle;
    private String foregroundNotificationDescription;
    private String foregroundNotificationIcon;
    private boolean sendRestartBroadcastOnTaskRemoved;
    private ComponentName restartBroadcastComponentName;

    public SytetixServiceRunConfiguration(boolean makeServiceSticky, RelaunchMode relaunchMode, String launchActivityClassName,
                                         boolean runInForeground, String foregroundNotificationTitle, String foregroundNotificationDescription,
                                         String foregroundNotificationIcon, boolean sendRestartBroadcastOnTaskRemoved,
                                         ComponentName restartBroadcastComponentName) {
        this.makeServiceSticky = makeServiceSticky;
        this.relaunchMode = relaunchMode;
        this.launchActivityClassName = launchActivityClassName;
        this.runInForeground = runInForeground;
        this.foregroundNotificationTitle = foregroundNotificationTitle;
        this.foregroundNotificationDescription = foregroundNotificationDescription;
        this.foregroundNotificationIcon = foregroundNotificationIcon;
        this.sendRestartBroadcastOnTaskRemoved = sendRestartBroadcastOnTaskRemoved;
        this.restartBroadcastComponentName = restartBroadcastComponentName;
    }

    @Override
    public int describeContents() {
        // Zero declares that the flattened form contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(makeServiceSticky ? 1 : 0);
        // ordinal() is called on relaunchMode, so a null mode throws NullPointerException here.
        dest.writeInt(relaunchMode.ordinal());
        dest.writeString(launchActivityClassName);
        dest.writeInt(runInForeground ? 1 : 0);
        dest.writeString(foregroundNotificationTitle);
        dest.writeString(foregroundNotificationDescription);
        dest.writeString(foregroundNotificationIcon);
        dest.writeInt(sendRestartBroadcastOnTaskRemoved ? 1 : 0);
        // A null ComponentName is allowed; writeParcelable records a null marker that
        // readParcelable turns back into null.
        dest.writeParcelable(restartBroadcastComponentName, flags);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel; it
     * delegates to the private constructor.
     */
    public static final Parcelable.Creator<SytetixServiceRunConfiguration> CREATOR
            = new Parcelable.Creator<SytetixServiceRunConfiguration>() {
        public SytetixServiceRunConfiguration createFromParcel(Parcel in) {
            return new SytetixServiceRunConfiguration(in);
        }

        public SytetixServiceRunConfiguration[] newArray(int size) {
            return new SytetixServiceRunConfiguration[size];
        }
    };

    private SytetixServiceRunConfiguration(Parcel in) {
        // Any int other than 1 reads as false, matching the 1/0 encoding in writeToParcel.
        this.makeServiceSticky = in.readInt() == 1 ? true : false;
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException, which is what
        // happens if writer and reader disagree on field order or on the enum constants.
        this.relaunchMode = RelaunchMode.values()[in.readInt()];
        this.launchActivityClassName = in.readString();
        this.runInForeground = in.readInt() == 1 ? true : false;
        this.foregroundNotificationTitle = in.readString();
        this.foregroundNotificationDescription = in.readString();
        this.foregroundNotificationIcon = in.readString();
        this.sendRestartBroadcastOnTaskRemoved = in.readInt() == 1 ? true : false;
        // The ComponentName class loader is passed so readParcelable can locate the ComponentName
        // creator.
        this.restartBroadcastComponentName = in.readParcelable(ComponentName.class.getClassLoader());
    }

    public boolean makeServiceSticky() {
        return makeServiceSticky;
    }

    public RelaunchMode getRelaunchMode() {
        return relaunchMode;
    }

    public String getLaunchActivityClassName() {
        return launchActivityClassName;
    }

    public boolean runInForeground() {
        return runInForeground;
    }

    public void setRunInForeground(boolean runInForeground) {
        this.runInForeground = runInForeground;
    }

    public String getForegroundNotificationTitle() {
        return foregroundNotificationTitle;
    }

    public String getForegroundNotificationDescription() {
        return foregroundNotificationDescription;
    }

    public String getForegroundNotificationIcon() {
        return foregroundNotificationIcon;
    }

    public boolean sendRestartBroadcastOnTaskRemoved() {
        return sendRestartBroadcastOnTaskRemoved;
    }

    public ComponentName getRestartBroadcastComponentName() {
        return restartBroadcastComponentName;
    }

    public void setSendRestartBroadcastOnTaskRemoved(boolean sendRestartBroadcastOnTaskRemoved) {
        this.sendRestartBroadcastOnTaskRemoved = sendRestartBroadcastOnTaskRemoved;
    }

    public void setRestartBroadcastComponentName(ComponentName restartBroadcastComponentName) {
        this.restartBroadcastComponentName = restartBroadcastComponentName;
    }
}
