/*
 * Callbacks that tell the owner about each message sent to the app or the server.
 */
package com.sytetix.android.lib.service.app;

public interface SytetixAppCommunicatorListener {
  void onSendingMessageToApp(int messageType);

  void onSendingMessageToServer(int messageType, Object msg);

}
