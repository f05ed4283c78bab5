package com.sytetix.protocol.vcp.messaging;

import com.sytetix.protocol.util.SytetixThread;

import java.io.Closeable;
import java.io.EOFException;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

/**
 * Thread with a queue to which MsgPack writing operations can be enqueued.
 * 
 */
public class MsgPackerThread extends SytetixThread implements Closeable, Flushable {

    /**
     * Capacity of the write queue. enqueue waits up to ten seconds for room before it throws
     * IllegalStateException.
     */
    public static final int QUEUE_SIZE = 5;

    private static Logger log = Logger.getLogger(MsgPackerThread.class.getName());

    private static final String POISON_PILL = "You've been mostly-dead all day.";

    private OutputStream os;
    private BlockingQueue<Object> queue;
    private Packer packer;
    /**
     * Objects enqueued and not yet written, so flush can wait for them.
     */
    private AtomicInteger pending = new AtomicInteger();

    /**
     * Constructor.
     * @param os The OutputStream for the socket on which this thread writes MsgPack data.
     */
    public MsgPackerThread(OutputStream os) {
        this.os = os;
        this.queue = new ArrayBlockingQueue<Object>(QUEUE_SIZE);
        this.packer = new MessagePack().createPacker(os);
        // The thread is started last so that loop() never sees an unassigned queue or packer.
        super.start();
    }
    
    @Override
    public void stopRunning() {
        super.stopRunning();

        // Break the thread out of its BlockingQueue.take() operation...
        // A full queue means take() will not block, so a rejected pill needs no retry.
        queue.offer(POISON_PILL.getBytes());
    }

    @Override
    public void loop() {
        try {
            Object obj = queue.take();
            // After stopRunning, this check skips the pill, so the pill never reaches the stream.
            if (isRunning()) {
                packer.write(obj);
            }
            // Every item is flushed, including the pill, so each write reaches the socket without
            // waiting for more.
            os.flush();
            if (isRunning()) {
                pending.decrementAndGet();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch(SocketException e) {
            log.warning("Socket closed");
            stopRunning();
        } catch (EOFException e) {
            log.warning("End of stream");
            stopRunning();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Enqueue the specified msgPack Object for processing.
     * @param obj The Object to write using MessagePack
     */
    public void enqueue(Object obj) {
        // A full queue waits for the writer to take from it, so a burst of messages is not lost.
        try {
            if (!queue.offer(obj, 10, TimeUnit.SECONDS))
                throw new IllegalStateException("Queue full");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        pending.incrementAndGet();
    }

    /**
     * Closes this thread and the associated packer.
     */
    public void close() {
        super.close();

        try {
            packer.close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing packer: " + e, e);
        }
    }

    @Override
    public void flush() {
        // Waits, up to two seconds and while this thread runs, until the queued objects are
        // written, so that a close right after a send still delivers it.
        for (int i = 0; i < 2000 && isRunning() && pending.get() > 0; i++) {
            unsafeSleep(1);
        }
        // Errors here are logged rather than thrown, unlike in close().
        try {
            os.flush();
            packer.flush();
        } catch (IOException e) {
            log.warning("Error flushing packer: " + e);
        }
    }
}
