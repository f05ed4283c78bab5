/*
 * A mutable record of one device: id, type, vendor, hardware model, OS version, battery state and
 * self-reported IP address. It has a full constructor, a two-argument shortcut, a getter and
 * setter for each field, and a labelled text dump written after the superclass's fields. The
 * constants give fixed strings for one device type, vendor and hardware model.
 */
package com.sytetix.protocol.vap.datamodel;

public class DeviceInfo extends VapDataType
{
    /**
     * Nothing in this class assigns these constants; the fields accept any string.
     */
    public static final String DEVICE_TYPE_ANDROID = "android";
    public static final String DEVICE_VENDOR_MOTOROLA = "Motorola";
    public static final String DEVICE_HW_MODEL_MC40 = "MC40";

    private String device_id;
    private String device_type;
    private String device_vendor;
    private String device_hw_model;
    private String os_version;
    /**
     * Boxed, so it can be null through the full constructor or the setter, even though the short
     * constructor starts it at false.
     */
    private Boolean battery_connected;
    /**
     * Kept as the plain string supplied, with no parsing or format check.
     */
    private String self_reported_ip;


    public DeviceInfo(String device_id,
                      String device_type,
                      String device_vendor,
                      String device_hw_model,
                      String os_version,
                      Boolean battery_connected,
                      String self_reported_ip
                     )
    {
        this.device_id = device_id;
        this.device_type = device_type;
        this.device_vendor = device_vendor;
        this.device_hw_model = device_hw_model;
        this.os_version = os_version;
        this.battery_connected = battery_connected;
        this.self_reported_ip = self_reported_ip;
    }

    public DeviceInfo(String deviceId, String deviceType)
    {
        // Vendor, model, OS version and IP start as null, but battery_connected starts as false
        // rather than null.
        this(deviceId, deviceType, null, null, null, false, null);
    }

    public String getDeviceId() { return  device_id; }
    public void setDeviceId(String device_id) { this.device_id = device_id; }

    public String getDeviceType() { return device_type; }
    public void setDeviceType(String device_type) { this.device_type = device_type; }

    public String getDeviceVendor() { return device_vendor; }
    public void setDeviceVendor(String device_vendor) { this.device_vendor = device_vendor; }

    public String getDeviceHwModel() { return device_hw_model; }
    public void setDeviceHwModel(String device_hw_model) { this.device_hw_model = device_hw_model; }

    public String getOsVersion() { return os_version; }
    public void setOsVersion(String os_version) { this.os_version = os_version; }

    public Boolean getBatteryConnected() { return battery_connected; }
    public void setBatteryConnected(Boolean battery_connected)
    {
        this.battery_connected = battery_connected;
    }

    public String getSelfReportedIp() { return self_reported_ip; }
    public void setSelfReportedIp(String self_reported_ip)
    {
        this.self_reported_ip = self_reported_ip;
    }

    @Override
    protected void appendFieldsToString(StringBuffer sb)
    {
        // Each field goes on its own line, indented two spaces after the superclass output, and
        // StringBuffer prints null values as "null".
        super.appendFieldsToString(sb);
        sb.append("  device_id: ");
        sb.append(device_id);
        sb.append("\n");

        sb.append("  device_type: ");
        sb.append(device_type);
        sb.append("\n");

        sb.append("  device_vendor: ");
        sb.append(device_vendor);
        sb.append("\n");

        sb.append("  device_hw_model: ");
        sb.append(device_hw_model);
        sb.append("\n");

        sb.append("  os_version: ");
        sb.append(os_version);
        sb.append("\n");

        sb.append("  battery_connected: ");
        sb.append(battery_connected);
        sb.append("\n");

        sb.append("  self_reported_ip: ");
        sb.append(self_reported_ip);
        sb.append("\n");
    }
}
