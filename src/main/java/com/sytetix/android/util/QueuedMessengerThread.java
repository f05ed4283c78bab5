/*
 * Queue worker that forwards each Message taken from the shared queue to one Messenger through
 * MessengerUtil.send, and supplies a Message with what 100 as its poison pill.
 */
package com.sytetix.android.util;

import android.os.Message;
import android.os.Messenger;

import com.sytetix.protocol.util.QueueProcessorThread;

import java.util.concurrent.BlockingQueue;

public class QueuedMessengerThread extends QueueProcessorThread<Message> {

    private Messenger messenger;
    
    public QueuedMessengerThread(BlockingQueue<Message> blockingQueue, Messenger messenger) {
        super(blockingQueue);
        this.messenger = messenger;
    }
    
    @Override
    public void process(Message value) {
        MessengerUtil.send(value, messenger);
    }

    @Override
    public Message getPoisonPill() {
        return Message.obtain(null, 100, null);
    }

}
