/*
 * Holds five lists, four of strings and one of dates, as a data-model value with getters, setters,
 * a labelled text dump and value equality. The text dump adds its own fields after the
 * superclass's, and equals and hashCode both cover all five lists, so two instances that compare
 * equal also hash alike.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.Date;
import java.util.List;

public class CapabilityFlagRange extends VapDataType
{
    private List<String> vap;
    private List<String> push;
    private List<String> tone;
    private List<String> alert;
    private List<Date> stealth;

    /**
     * Stores the caller's list references as they are, without copying, so later changes to those
     * lists show through the getters and affect equals and hashCode.
     */
    public CapabilityFlagRange(List<String> vap,
                               List<String> push,
                               List<String> tone,
                               List<String> alert,
                               List<Date> stealth
                              )
    {
        this.vap = vap;
        this.push = push;
        this.tone = tone;
        this.alert = alert;
        this.stealth = stealth;
    }

    public List<String> getVap() {
        return vap;
    }

    public List<String> getPush() {
        return push;
    }

    public List<String> getTone() {
        return tone;
    }

    public List<String> getAlert() {
        return alert;
    }

    public List<Date> getStealth() {
        return stealth;
    }

    public void setVap(List<String> vap) { this.vap = vap; }
    public void setPush(List<String> push) { this.push = push; }
    public void setTone(List<String> tone) {this.tone = tone; }
    public void setStealth(List<Date> stealth) { this.stealth = stealth; }

    @Override
    protected void appendFieldsToString(StringBuffer sb) {
        super.appendFieldsToString(sb);
        sb.append(" vap: ");
        sb.append(vap);
        sb.append(", ");

        sb.append(" push: ");
        sb.append(push);
        sb.append(", ");

        sb.append(" tone: ");
        sb.append(tone);
        sb.append(", ");

        sb.append(" alert: ");
        sb.append(alert);
        sb.append(", ");

        sb.append(" stealth: ");
        sb.append(stealth);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a CapabilityFlagRange, even when all five lists match. This keeps equals symmetric.
        if ((that == null) || (getClass() != that.getClass()))
            return false;
        CapabilityFlagRange thatRange = (CapabilityFlagRange) that;

        // Each of the five checks treats two nulls as equal and one null as unequal; otherwise
        // List.equals compares elements in order. For example, [a, b] and [b, a] are unequal, so
        // the first mismatching field returns false.
        if (this.vap != null ? !this.vap.equals(thatRange.vap)
                                  : thatRange.vap != null)
            return false;
        if (this.push != null ? !this.push.equals(thatRange.push)
                                  : thatRange.push != null)
            return false;
        if (this.tone != null ? !this.tone.equals(thatRange.tone)
                              : thatRange.tone != null)
            return false;
        if (this.alert != null ? !this.alert.equals(thatRange.alert)
                : thatRange.alert != null)
            return false;
        if (this.stealth != null ? !this.stealth.equals(thatRange.stealth)
                : thatRange.stealth != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal objects hash alike. With all
        // five fields null the result is 0.
        int result = (vap != null ? vap.hashCode() : 0);
        result = 31 * result + (push != null ? push.hashCode() : 0);
        result = 31 * result + (tone != null ? tone.hashCode() : 0);
        result = 31 * result + (alert != null ? alert.hashCode() : 0);
        result = 31 * result + (stealth != null ? stealth.hashCode() : 0);
        return result;
    }
}
