/*
 * Carries VCP messages over one TCP socket: startTransceiver starts a writer thread that packs
 * queued maps onto the socket and a reader thread that unpacks incoming maps, decodes them with
 * VcpCodec and passes each message to the handler. write encodes a message as a byte-keyed map and
 * queues it; close marks the transceiver closed, stops both threads and closes the socket.
 * startTransceiver must run before write, flush or close, because they use the threads it creates.
 */
package com.sytetix.protocol.vcp.messaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Logger;

import org.msgpack.type.Value;

/**
 * Wraps all the message encoding / decoding and the stream threads for a TCP socket.
 * 
 */
public class TcpVcpTransceiver implements VcpTransceiver {

    private static Logger log = Logger.getLogger(TcpVcpTransceiver.class.getName());

    private boolean closed;
    private MsgPackerThread packerThread;
    private MsgUnpackerThread<Map<Byte, Value>> unpackerThread;
    private Socket socket;

    public TcpVcpTransceiver(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void startTransceiver(VcpMessageHandler messageHandler) throws IOException {
        packerThread =
                new MsgPackerThread(socket.getOutputStream());
        unpackerThread =
                new MsgUnpackerThread<Map<Byte, Value>>(new BufferedInputStream(socket.getInputStream()),
                        MAP_TEMPLATE, new VcpReceiverImpl(messageHandler));
        closed = false;
    }

    @Override
    public void write(VcpMessage message) throws IOException {
        if (closed) {
            throw new RuntimeException("Attempted to write to closed transceiver");
        }
        // enqueue waits up to ten seconds for room in the five-slot queue and then throws
        // IllegalStateException.
        Map<Byte,Value> map = VcpCodec.encode(message);
        packerThread.enqueue(map);
    }

    @Override
    public void flush() {
        packerThread.flush();
    }

    @Override
    public void close() {
        closed = true;

        packerThread.stopRunning();
        unpackerThread.stopRunning();
        
        try {
            socket.close();
        } catch (IOException e) {
            log.warning("Error closing socket: " + e);
        }
    }

    private class VcpReceiverImpl implements MsgUnpackerThread.VcpReceiver<Map<Byte, Value>> {

        VcpMessageHandler handler;
        
        public VcpReceiverImpl(VcpMessageHandler handler) {
            this.handler = handler;
        }

        @Override
        public void receiveMsgPack(Map<Byte, Value> map) {
            VcpMessage message = VcpCodec.decode(map);
            // Runs on the unpacker thread, so the handler gets messages on that thread, one at a
            // time.
            handler.handleMessage(message);
        }
    }
}
