/*
 * Copies a CallNotification and adds the id of a previous call, which appears in the string form
 * only when it is set.
 */
package com.sytetix.android.ui.voice.message;

import com.sytetix.protocol.vap.message.CallNotification;

/** Extension of CallNotification that contains the previous call id that is immediately stacked */
public class SecondCallNotification
  extends CallNotification
{
    private String prevCallId = null;


  public SecondCallNotification( CallNotification cn, final String prevCall)
  {
    super(cn);
    prevCallId = prevCall;
  }

  /**
   * The prev_call_id line goes after the parent's fields and only when the id is non-null, so
   * without one the output matches the wrapped CallNotification.
   */
  protected void appendFieldsToString( StringBuffer buffer )
  {
    super.appendFieldsToString(buffer);
    if (prevCallId != null){
      buffer.append(" prev_call_id: ");
      buffer.append(prevCallId);
      buffer.append("\n");
    }

  }
  public String getPrevCallId() {
    return prevCallId;
  }

  public void setPrevCallId(String prevCallId) {
    this.prevCallId = prevCallId;
  }
}
