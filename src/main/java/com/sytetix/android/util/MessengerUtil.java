/*
 * Builds a Message from an event code and payload with Message.obtain, sends it through a
 * Messenger, and rethrows RemoteException as an unchecked RuntimeException.
 */
package com.sytetix.android.util;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MessengerUtil {
    public static void send(int event, Object obj, Messenger messenger) {
        Message msg = Message.obtain(null, event, obj);
        send(msg, messenger);
    }
    
    public static void send(Message msg, Messenger messenger) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            throw new RuntimeException("Error forwarding chat to app: " + e);
        }
    }
}
