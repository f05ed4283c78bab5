package com.sytetix.protocol.vap.datamodel;

public class Presence extends VapDataType {

    //Styles for presence indicators
    public static final String AVAILABLE = "available";
    public static final String BUSY = "busy";
    public static final String OFFLINE = "offline";
    //This is used only to decide whether to display a contact's presence indicator -
    // this is not a presence style shown to the user
    public static final String UNAVAILABLE = "unavailable";

    private String presence_name;
    private String presence_style;
    private CapabilityFlag alarm;
    private CapabilityFlag text;
    private CapabilityFlag voice;

    public String getPresenceName() {
        return presence_name;
    }

    /**
     * An unset style reads as OFFLINE, so the is* helpers below treat a missing style as offline.
     * Other values, such as UNAVAILABLE, are returned unchanged and match none of those helpers.
     */
    public String getPresenceStyle() {
        if (presence_style == null)
            return OFFLINE;
        else
            return presence_style;
    }

    public void setPresenceStyle(final String presence_style) {
        this.presence_style = presence_style;
    }


    public void setPresenceName(final String presence_name) {
        this.presence_name = presence_name;
    }

    public void setAlarm(final CapabilityFlag alarm) {
        this.alarm = alarm;
    }

    public void setText(final CapabilityFlag text) {
        this.text = text;
    }

    public void setVoice(final CapabilityFlag voice) {
        this.voice = voice;
    }

    public CapabilityFlag getAlarm() {
        return alarm;
    }

    public CapabilityFlag getText() {
        return text;
    }

    public CapabilityFlag getVoice() {
        return voice;
    }

    @Override
    protected void appendFieldsToString(final StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(" name:");
        sb.append(presence_name);
        sb.append(" |");
        sb.append(" style:");
        // This writes the raw field, so an unset style shows "null" here even though
        // getPresenceStyle reports offline.
        sb.append(presence_style);
        sb.append(" |");
        sb.append(" alarm:");
        sb.append(alarm);
        sb.append(" |");
        sb.append(" text:");
        sb.append(text);
        sb.append(" |");
        sb.append(" voice:");
        sb.append(voice);
    }

    /**
     * This compares the raw fields, so a null style and an explicit "offline" are unequal even
     * though getPresenceStyle returns the same for both. The getClass check makes instances of a
     * subclass unequal to a Presence.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Presence presence = (Presence) o;

        if (presence_name != null ? !presence_name.equals(presence.presence_name) : presence.presence_name != null)
            return false;
        if (presence_style != null ? !presence_style.equals(presence.presence_style) : presence.presence_style != null)
            return false;
        if (alarm != null ? !alarm.equals(presence.alarm) : presence.alarm != null) return false;
        if (text != null ? !text.equals(presence.text) : presence.text != null) return false;
        return !(voice != null ? !voice.equals(presence.voice) : presence.voice != null);

    }

    @Override
    public int hashCode() {
        // This hashes the same five fields as equals. For example, with only the name "a" set: 97
        // × 31^4 = 89581537.
        int result = presence_name != null ? presence_name.hashCode() : 0;
        result = 31 * result + (presence_style != null ? presence_style.hashCode() : 0);
        result = 31 * result + (alarm != null ? alarm.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (voice != null ? voice.hashCode() : 0);
        return result;
    }

    //Convenience Functions to use only for Sent Data from Pref XML Sent by
    // VAP Server (Not to be used for user set Presence Indicators in UI or Presence Set)

    //Function to check presence style sent from VAP is "available".
    //This function is only to be used in cases where the presence
    // style changes from the other ones (busy, offline).
    public boolean isPresenceStyleAvailable(){
        // The comparison is exact and case-sensitive, so "Available" does not match.
        return getPresenceStyle().equals(AVAILABLE);
    }

    public boolean isPresenceStyleBusy(){
        return getPresenceStyle().equals(BUSY);
    }

    public boolean isPresenceStyleOffline(){
        return getPresenceStyle().equals(OFFLINE);
    }

    /**
     * Requires alarm, text and voice to be non-null, and each getVap() result to be non-null;
     * otherwise this throws NullPointerException.
     */
    public boolean areAllVapValuesNone(){
        return ((getAlarm().getVap().equals("none")) &&
                (getText().getVap().equals("none")) &&
                (getVoice().getVap().equals("none")));
    }

    /**
     * Has the same preconditions as areAllVapValuesNone, applied to getPush().
     */
    public boolean areAllPushValuesNone(){
        return ((getAlarm().getPush().equals("none")) &&
                (getText().getPush().equals("none")) &&
                (getVoice().getPush().equals("none")));
    }

    /**
     * Returns true if any flag has a non-null stealth value, whatever that value is. It reads the
     * fields directly, so alarm, text and voice must all be set.
     */
    public boolean isStealthActivated(){
        return ((alarm.getStealth() != null) ||
                (text.getStealth() != null) ||
                (voice.getStealth() != null));
    }
}
