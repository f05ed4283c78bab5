/*
 * Describes a presence choice by name and display style, plus one CapabilityFlagRange each for
 * alarm, text and voice. The empty constructor leaves every field null until setters or
 * deserialization fill it. Equality and hashing cover all five fields with null-safe checks, so
 * two instances with matching values compare equal.
 */
package com.sytetix.protocol.vap.datamodel;

import com.google.gson.annotations.SerializedName;

public class AvailablePresenceType extends VapDataType {
  /**
   * Gson writes this field as presence_name and, when reading, accepts either presence_name or
   * name.
   */
  @SerializedName(value = "presence_name", alternate = { "name" })
  private String presence_name;

  /**
   * Likewise, it is written as presence_style and read from either presence_style or style.
   */
  @SerializedName(value = "presence_style", alternate = { "style" })
  private String presence_style;

  /**
   * Each range is compared through CapabilityFlagRange.equals and hashed through its hashCode.
   */
  private CapabilityFlagRange alarm;
  private CapabilityFlagRange text;
  private CapabilityFlagRange voice;

  public AvailablePresenceType() { }

  public String getPresenceName() {
    return presence_name;
  }

  public void setPresenceName(String presenceName) {
    this.presence_name = presenceName;
  }

  public String getPresenceStyle() {
    return presence_style;
  }

  public void setPresenceStyle(String presenceStyle) {
    this.presence_style = presenceStyle;
  }

  public CapabilityFlagRange getAlarm() {
    return alarm;
  }

  public void setAlarm(CapabilityFlagRange alarm) {
    this.alarm = alarm;
  }

  public CapabilityFlagRange getText() {
    return text;
  }

  public void setText(CapabilityFlagRange text) {
    this.text = text;
  }

  public CapabilityFlagRange getVoice() {
    return voice;
  }

  public void setVoice(CapabilityFlagRange voice) {
    this.voice = voice;
  }

  /**
   * Appends all five fields on one comma-separated line after the superclass fields; a null field
   * prints as null.
   */
  protected void appendFieldsToString(StringBuffer buffer) {
    super.appendFieldsToString(buffer);
    buffer.append(" presence_name: ");
    buffer.append(presence_name);
    buffer.append(", ");
    buffer.append(" presence_style: ");
    buffer.append(presence_style);
    buffer.append(", ");
    buffer.append(" alarm: ");
    buffer.append(alarm);
    buffer.append(", ");
    buffer.append(" text: ");
    buffer.append(text);
    buffer.append(", ");
    buffer.append(" voice: ");
    buffer.append(voice);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AvailablePresenceType that = (AvailablePresenceType) o;

    if (presence_name != null ? !presence_name.equals(that.presence_name) : that.presence_name != null)
      return false;
    if (presence_style != null ? !presence_style.equals(that.presence_style) : that.presence_style != null)
      return false;
    if (alarm != null ? !alarm.equals(that.alarm) : that.alarm != null) return false;
    if (text != null ? !text.equals(that.text) : that.text != null) return false;
    if (voice != null ? !voice.equals(that.voice) : that.voice != null) return false;

    return true;
  }

  /**
   * Folds the five fields that equals checks with a multiplier of 31, so equal instances hash
   * alike; when every field is null the result is 0.
   */
  public int hashCode() {
    int result = (presence_name != null ? presence_name.hashCode() : 0);
    result = 31 * result + (presence_style != null ? presence_style.hashCode() : 0);
    result = 31 * result + (alarm != null ? alarm.hashCode() : 0);
    result = 31 * result + (text != null ? text.hashCode() : 0);
    result = 31 * result + (voice != null ? voice.hashCode() : 0);
    return result;
  }
}
