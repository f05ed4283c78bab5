package com.sytetix.protocol.vcp.messaging;

import com.sytetix.protocol.util.SytetixThread;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;
import org.msgpack.unpacker.Unpacker;

/**
 * Thread that unpacks and delivers unpacked MessagePack data to a VcpReceiver instance.
 * 
 */
public class MsgUnpackerThread<T> extends SytetixThread implements Closeable {

    /**
     * Interface that enables an MsgUnpackerThread to deliver unpacked VCP data via the
     * 'receiveMsgPack' method. 
     * @param <T> The type of the data represented by the unpacked data.
     */
    public interface VcpReceiver<T> {
        /**
         * Receives the unpacked msgPack data.
         * @param msgPack The unpacked msgPack data.
         */
        public void receiveMsgPack(T msgPack);
    }

    private static Logger log = Logger.getLogger(MsgUnpackerThread.class.getName());

    private Unpacker unpacker;
    private VcpReceiver<T> receiver;
    private Template<T> template;

    /**
     * Constructor.
     * @param is The InputStream for the socket from which this thread reads and unpacks MsgPack data.
     * @param template The template used to read each unpacked value.
     * @param receiver The VcpReceiver instance to which the MsgUnpackerThread is to send unpacked data.
     */
    public MsgUnpackerThread(InputStream is, Template<T> template, VcpReceiver<T> receiver) {
        this.receiver = receiver;
        this.template = template;
        this.unpacker = new MessagePack().createUnpacker(is);
        // Started last so that loop() sees the unpacker, template and receiver already assigned.
        super.start();
    }

    @Override
    public void loop() {
        try {
            // Blocks until one complete value arrives. Each call delivers exactly one value.
            Object obj = unpacker.read(template);
            // The receiver runs on this thread. A slow receiver delays reading, and an exception
            // it throws leaves loop().
            receiver.receiveMsgPack((T)obj);
        } catch (SocketException e) {
            log.warning("Socket closed");
            stopRunning();
        } catch (EOFException e) {
            log.warning("End of stream");
            stopRunning();
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes this thread and the associated unpacker.
     */
    public void close() {
        super.close();
        try {
            unpacker.close();
        } catch(IOException e) {
            throw new RuntimeException("Error closing unpacker: " + e, e);
        }
    }
}
