/*
 * Collects static helpers over Android system services and the Linux /proc filesystem. They cover
 * Wi-Fi details, API level checks, finding and killing a stray process of this app, VPN detection,
 * alarms, battery state and the device serial. The methods are independent and share no state
 * beyond the logger. Most take a Context only to reach a system service, and the process helpers
 * combine /proc scanning with ActivityManager's list of running processes.
 */
package com.sytetix.android.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.logging.Logger;

public class AndroidOsUtil {

    public static float UNKNOWN_BATTERY_LEVEL = -1f;

    /**
     * A snapshot of the current Wi-Fi connection, taken once in the constructor; the public fields
     * are never refreshed afterwards.
     */
    public static class WifiConnection {
        public String ssid;
        public int freqMhz;
        public int rssiDbm;
        public int linkSpeed;
        public String ip;
        public String mac;

        public WifiConnection(Context context) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            ssid = ssid.replaceAll("^\"|\"$",""); // Strip quotes from either end of the string;
            ip = AndroidOsUtil.formatIpAddress(wifiInfo.getIpAddress());
            mac = wifiInfo.getMacAddress();
            rssiDbm = wifiInfo.getRssi();
            linkSpeed = wifiInfo.getLinkSpeed();

            // Scan list is where we find the frequency.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            ScanResult connectedResult = null;
            // The first scan result whose SSID equals the unquoted SSID supplies the frequency. If
            // no result matches, freqMhz stays 0 and only a warning is logged.
            for (ScanResult r : scanResults) {
                if (r.SSID.equals(ssid)) {
                    connectedResult = r;
                    break;
                }
            }
            if (connectedResult != null) {
                freqMhz = connectedResult.frequency;
            } else {
                log.warning("Couldn't find scan result matching our SSID, " + ssid + ": " + scanResults);
            }
        }

        @Override
        public String toString() {
            return "Wifi connection data {SSID: \"" + ssid + "\", freq: " + freqMhz + "Mhz, RSSI: " + rssiDbm +
                    "dBm, Link Speed: " + linkSpeed + "Mbps, IP: " + ip + ", MAC: " + mac + "}";
        }

        public static String getString(Context context) {
            return new WifiConnection(context).toString();
        }

    }

    private static Logger log = Logger.getLogger(AndroidOsUtil.class.getName());

    /**
     * INVALID_PID means no process was found; WAIT_FOREVER tells waitForWriteableStorage to ignore
     * its deadline.
     */
    public static final int INVALID_PID = -1;
    public static final int WAIT_FOREVER = -1;

    public static final int CHECK_EXT_DIRECTORY_WRITEABLE_INTERVAL_MILLIS = 1000;

    /**
     * Interface names checked by isVpnOn: tun0 first, and ppp0 only when tun0 is absent or down.
     */
    private static final String VPN_INT_NAME1 = "tun0";
    private static final String VPN_INT_NAME2 = "ppp0";

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    public static WifiConnection getWifi(Context context) {
        return new WifiConnection(context);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager=(ConnectivityManager)
                context. getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public static String getMacAddress(Context context) {
        return getWifiInfo(context).getMacAddress();
    }

    public static int getIpAddress(Context context) {
        return getWifiInfo(context).getIpAddress();
    }

    public static String getIpAddressString(Context context) {
        return formatIpAddress(getIpAddress(context));
    }

    /**
     * Prints the lowest byte first, so 0x0100A8C0 gives 192.168.0.1. Masking each shifted value
     * with 0xff stops the sign bits from the arithmetic shift from reaching the last octet.
     */
    public static String formatIpAddress(int ip) {
        return String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));
    }

    private static final String PROC_FOLDER = "/proc";
    private static final String CMDLINE_FILE = "/cmdline";

    /**
     * Falls back to the os.version system property when /proc/version is missing or unreadable.
     */
    public static String getKernelVersion() {
        File file = new File("/proc/version");
        String version = System.getProperty("os.version");
        if (file.exists()&&file.canRead())
            version = FileUtil.readFile(file, false);
        return version;
    }

    private static boolean isPidDirectory(File potentialPidDirectory) {
        // Only the first character is tested, which is enough to skip /proc entries whose names
        // start with a letter, such as self.
        return (potentialPidDirectory.isDirectory() &&
                Character.isDigit(potentialPidDirectory.getName().charAt(0)));
    }


    public static boolean isPidWithinAppsProcesses(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares against the processes ActivityManager reports; a null or empty list gives
        // false.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (!CollectionUtil.isNullOrEmpty(processes)){
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return true;
                }
            }
        }

        return false;
    }


    // Returns the first process running under this app's package name that the system no longer lists as ours.
    public static int getZombieProcessId(Context context) {
        File[] procFolder = new File(PROC_FOLDER).listFiles();

        // Each numeric /proc entry is a process. Its cmdline file holds NUL-separated arguments,
        // and the first one is compared with the package name.
        for (File procChild : procFolder) {
            if (isPidDirectory(procChild)) {
                // An unreadable cmdline raises IOException, and that entry is silently skipped.
                try {
                    int pid = Integer.parseInt(procChild.getName());
                    BufferedReader br = new BufferedReader(
                            new FileReader(procChild.getAbsolutePath() + CMDLINE_FILE));
                    String cmdline;
                    try {
                        cmdline = br.readLine();
                    } finally {
                        br.close();
                    }
                    // An empty cmdline file makes readLine return null, so the entry is skipped.
                    if (cmdline == null) {
                        continue;
                    }

                    String cmdlineArgs[] = cmdline.split("\000");
                    if (context.getPackageName().equals(cmdlineArgs[0])) {
                        // Returns at the first match; any later candidates are left for a later
                        // call.
                        if (!isPidWithinAppsProcesses(context, pid)) {
                            log.severe("Zombie process found with pid: " + pid +
                                    " while current pid is " + android.os.Process.myPid());
                            return pid;
                        }
                    }
                } catch (IOException e) {
                }
            }
        }

        return INVALID_PID;
    }


    public static void killProcess(int pid) {
        android.os.Process.killProcess(pid);
    }


    public static void killZombieProcess(Context context) {
        // Kills at most one process per call, since getZombieProcessId stops at the first
        // candidate.
        int zombiePid = getZombieProcessId(context);
        if (zombiePid != INVALID_PID) {
            log.severe("Killing zombie process with pid: " + zombiePid);

            killProcess(zombiePid);
        }
    }


    public static void startNativeCall(Context context, String number) {
        log.info("Open native dialer with number : " + number);
        Uri uri;
        Intent intent;
        uri = Uri.parse("tel:" + number);
        // ACTION_CALL places the call directly instead of opening the dialer and needs the
        // CALL_PHONE permission. NEW_TASK lets a context that is not an Activity start it.
        intent = new Intent(Intent.ACTION_CALL, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isVersion(int apiVersion) {
        return android.os.Build.VERSION.SDK_INT == apiVersion;
    }

    public static boolean isAtLeast(int sdkVersion) {
        return android.os.Build.VERSION.SDK_INT >= sdkVersion;
    }

    @Deprecated
    public static boolean isAtLeastNougat() {
        // Strictly greater than M, which is the same as at least N.
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M;
    }


    @Deprecated
    public static boolean isAtLeastLollipop() {
        // Strictly greater than KITKAT, so API 20 also counts here.
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT;
    }

    @Deprecated
    public static boolean isAtLeastMarshmallow() {
        return isAtLeast(android.os.Build.VERSION_CODES.M);
    }

    @Deprecated
    public static boolean isAtLeastKitKat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    @Deprecated
    public static boolean isBelowJellyBean() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Class.forName resolves the activity by its fully qualified name, and an unknown name becomes
     * an unchecked RuntimeException. CLEAR_TOP brings an existing instance forward by finishing
     * the activities above it.
     */
    public static void launchActivity(ContextWrapper context, String className) {

        try {
            Class activity = Class.forName(className);
            Intent intent = new Intent(context,activity);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find Class object for launch activity: " +
                    className);
        }
    }

    public static int getNumberOfCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * endTime is compared with SystemClock.uptimeMillis, so it must come from that clock, e.g.
     * uptimeMillis() + 5000 for five seconds. The method polls once a second, and an interrupt is
     * only logged while the loop keeps going. The result is whether storage is writable at exit.
     */
    public static boolean waitForWriteableStorage(long endTime) {
        while (!Environment.getExternalStorageDirectory().canWrite() &&
                (endTime == WAIT_FOREVER || SystemClock.uptimeMillis() < endTime)) {
            try {
                Thread.sleep(CHECK_EXT_DIRECTORY_WRITEABLE_INTERVAL_MILLIS);
                log.warning("Waiting for external files writable to start logging");
            } catch (InterruptedException ex) {
                log.severe(ExceptionUtil.toString(ex));
            }
        }

        return Environment.getExternalStorageDirectory().canWrite();
    }

    /**
     * A SocketException from either lookup leaves the result false.
     */
    public static boolean isVpnOn() {
        boolean isVpnConnectionUp = false;
        try {
            boolean tunInterfaceExists = false;
            NetworkInterface networkInterface = NetworkInterface.getByName(VPN_INT_NAME1);
            if (networkInterface != null && networkInterface.isUp()) {
                tunInterfaceExists = true;
            }

            boolean pppInterfaceExists = false;
            if (!tunInterfaceExists) {
                networkInterface = NetworkInterface.getByName(VPN_INT_NAME2);
                if (networkInterface != null && networkInterface.isUp()) {
                    pppInterfaceExists = true;
                }
            }

            isVpnConnectionUp = tunInterfaceExists || pppInterfaceExists;
        } catch (SocketException e) {
        }

        return isVpnConnectionUp;
    }

    public static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // PowerManager.isInteractive exists from API 20, which matches isAtLeastLollipop's
        // greater-than-KITKAT check; older releases use isScreenOn.
        if (isAtLeastLollipop()) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    /**
     * timeMs is wall-clock time in epoch milliseconds, as both RTC_WAKEUP and AlarmClockInfo
     * expect. From API 21 the alarm is an alarm clock whose show intent is the same PendingIntent.
     * On KitKat it is an exact alarm, and before KitKat a plain set.
     */
    public static void setAlarm(Context context, long timeMs, PendingIntent intent) {
        log.info("Setting alarm");
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(timeMs, intent), intent);
        } else if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.KITKAT)) {
            setKitKatAlarm(mgr, timeMs, intent);
        } else {
            mgr.set(AlarmManager.RTC_WAKEUP, timeMs, intent);
        }
    }

    /**
     * setExact needs API 19; the annotation marks this method as reached only from that level.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setKitKatAlarm(AlarmManager mgr, long timeMs, PendingIntent intent) {
        mgr.setExact(AlarmManager.RTC_WAKEUP, timeMs, intent);
    }

    public static float getBatteryPercentage(Context context) {

        // Registering a null receiver just returns the last sticky battery broadcast without
        // subscribing to later ones.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras default to -1, so absent data or a zero scale returns
        // UNKNOWN_BATTERY_LEVEL instead of dividing by zero.
        if ((level < 0) || (scale <= 0)) {
            return UNKNOWN_BATTERY_LEVEL;
        }

        // For example, level 45 on scale 50 gives 90.0, and level 1 on scale 3 gives 33.33, which
        // is rounded to 33. Any value that gets past both checks is therefore returned as a whole
        // number.
        float batteryPct = (float) level / (float) scale * 100;

        if (batteryPct > 100) {
            return UNKNOWN_BATTERY_LEVEL;
        }

        return Math.round(batteryPct);
    }

    public static boolean isDevicePluggedIn(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Counts charging or full as plugged in; a missing status gives -1 and so false.
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus ==
                BatteryManager.BATTERY_STATUS_FULL;
    }
    
    @SuppressLint("MissingPermission")
    public static String getDeviceId(){
        // The value stays "unknown" when API 28 or later denies access to the serial.
        String deviceId = "unknown";


        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            try {
                deviceId = Build.getSerial();
            }catch (SecurityException se){
                log.info(ExceptionUtil.toString(se));
            }
        }else {
            deviceId = Build.SERIAL;
        }

        return deviceId;
    }
}
