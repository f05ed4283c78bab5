/*
 * Holds four string settings named vap, push, tone and alert, plus an optional stealth date, with
 * null-safe equality and hashing over all five. The ALL, PRIORITY and NONE constants are strings
 * defined alongside them. The constructors and setters store whatever string is given without
 * checking it against those constants.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.Date;

public class CapabilityFlag extends VapDataType {

  public static final String ALL = "all";
  public static final String PRIORITY = "priority";
  public static final String NONE = "none";

  private String vap;
  private String push;
  private String tone;
  private String alert;
  private Date stealth;

  /**
   * Leaves stealth null, so this instance differs in both equals and hashCode from a five-argument
   * instance that carries a date.
   */
  public CapabilityFlag(String vap, String push, String tone, String alert) {
    this.vap = vap;
    this.push = push;
    this.tone = tone;
    this.alert = alert;
  }

  public CapabilityFlag(String vap, String push, String tone, String alert, Date stealth) {
    this.vap = vap;
    this.push = push;
    this.tone = tone;
    this.alert = alert;
    this.stealth = stealth;
  }

  public String getVap() {
    return vap;
  }

  public String getPush() {
    return push;
  }

  public String getTone() {
    return tone;
  }

  public String getAlert() {
    return alert;
  }

  public Date getStealth() {
    return stealth;
  }

  public void setVap(String vap) {
    this.vap = vap;
  }

  public void setPush(String push) {
    this.push = push;
  }

  public void setTone(String tone) {
    this.tone = tone;
  }

  public void setAlert(String alert) {
    this.alert = alert;
  }

  public void setStealth(Date stealth) {
    this.stealth = stealth;
  }

  /**
   * Appends all five fields on one comma-separated line after the superclass fields; stealth
   * prints through Date.toString, or as null.
   */
  protected void appendFieldsToString(StringBuffer buffer) {
    super.appendFieldsToString(buffer);
    buffer.append(" vap: ");
    buffer.append(vap);
    buffer.append(", ");
    buffer.append(" push: ");
    buffer.append(push);
    buffer.append(", ");
    buffer.append(" tone: ");
    buffer.append(tone);
    buffer.append(", ");
    buffer.append(" alert: ");
    buffer.append(alert);
    buffer.append(", ");
    buffer.append(" stealth: ");
    buffer.append(stealth);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CapabilityFlag that = (CapabilityFlag) o;

    if (vap != null ? !vap.equals(that.vap) : that.vap != null) return false;
    if (push != null ? !push.equals(that.push) : that.push != null) return false;
    if (tone != null ? !tone.equals(that.tone) : that.tone != null) return false;
    if (alert != null ? !alert.equals(that.alert) : that.alert != null) return false;
    // Date.equals compares millisecond instants, so two stealth dates match only when their times
    // are identical.
    if (stealth != null ? !stealth.equals(that.stealth) : that.stealth != null) return false;

    return true;
  }

  /**
   * Example: with only vap set and hashing to h, the result is h times 31 to the fourth, since
   * four more folds of 31 * result + 0 follow.
   */
  public int hashCode() {
    int result = (vap != null ? vap.hashCode() : 0);
    result = 31 * result + (push != null ? push.hashCode() : 0);
    result = 31 * result + (tone != null ? tone.hashCode() : 0);
    result = 31 * result + (alert != null ? alert.hashCode() : 0);
    result = 31 * result + (stealth != null ? stealth.hashCode() : 0);
    return result;
  }
}
