/*
 * Connects a websocket to the message layer in both directions. For output, write only queues a
 * message. The sending thread, built over that same deque, passes each message to process, which
 * encodes it through VcpCodec and MessagePack, writes it to the socket and lowers the pending
 * count that flush polls. For input, the socket calls onBinary, which decodes a byte-keyed map and
 * falls back to a string-keyed one before passing the result to the handler set by
 * startTransceiver. Socket errors, sending failures and abnormal closes all end at that same
 * handler's handleError.
 */
package com.sytetix.protocol.vcp.messaging;

import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.QueueProcessorThread;
import com.sytetix.protocol.util.SytetixThread;
import com.sytetix.protocol.vcp.websocket.SytetixWebSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;

public class WebSocketVcpTransceiver implements VcpTransceiver, SytetixWebSocket.SytetixWebSocketEventHandler {

    /**
     * Descriptions for the close codes that getCloseReason recognises, used in the log line
     * written by onClose.
     */
    public static final String CLOSE_NORMAL = "transaction has been completed";
    public static final String ENDPOINT_GOING_AWAY = "endpoint is going away";
    public static final String PROTOCOL_ERROR = "protocol error";
    public static final String UNSUPPORTED_DATA_TYPE = "received unsupported data type";
    public static final String NO_STATUS = "unknown reason";
    public static final String TRANSPORT_ERROR = "transport error";
    public static final String INCOMPATIBLE_DATA = "incompatible data type";
    public static final String POLICY_ERROR = "policy error";
    public static final String TOO_MUCH_DATA = "message is too big";
    public static final String NEGOTIATION_ERROR = "error negotiation extension";

    /**
     * String-keyed counterpart of MAP_TEMPLATE, for incoming messages whose map keys arrive as
     * digit strings instead of bytes.
     */
    public static final Template<Map<String, Value>> STR_MAP_TEMPLATE = Templates.tMap(Templates.TString, Templates.TValue);
    private static Logger log = Logger.getLogger(WebSocketVcpTransceiver.class.getName());

    private SytetixWebSocket webSocket;
    private VcpMessageHandler msgHandler;
    private MessagePack messagePack = new MessagePack();
    /**
     * Shared with the sending thread, which reads it through its superclass and pushes
     * undeliverable messages back onto its head.
     */
    private LinkedBlockingDeque<VcpMessage> outgoingMessageQueue = new LinkedBlockingDeque<VcpMessage>();
    private WebSocketSendingThread sendingThread;
    /**
     * Messages queued and not yet written to the socket, so flush can wait for them.
     */
    private AtomicInteger pendingMessages = new AtomicInteger();

    public WebSocketVcpTransceiver(SytetixWebSocket webSocket) {
        this(webSocket, WebSocketSendingThread.TIMEOUT_PERIOD_MILLIS_DEFAULT);
    }

    public WebSocketVcpTransceiver(SytetixWebSocket webSocket, long sendingTimeoutPeriodMillis) {
        sendingThread = new WebSocketSendingThread(sendingTimeoutPeriodMillis);
        this.webSocket = webSocket;
        // Registers this object for the socket's callbacks, so onConnect, onText, onBinary,
        // onError and onClose below are driven by the socket.
        webSocket.setHandler(this);
    }

    @Override
    public void startTransceiver(VcpMessageHandler msgHandler) {
        this.msgHandler = msgHandler;
    }

    @Override
    public void write(VcpMessage msg) {
        // Only enqueues. On an unbounded LinkedBlockingDeque, add never blocks, and the socket
        // write happens later on the sending thread.
        outgoingMessageQueue.add(msg);
        pendingMessages.incrementAndGet();
    }

    @Override
    public void flush() {
        // Waits, up to two seconds and while connected, until the queued messages are written,
        // so that a close right after a send still delivers it.
        for (int i = 0; i < 2000 && isConnected() && pendingMessages.get() > 0; i++) {
            SytetixThread.unsafeSleep(1);
        }
    }

    @Override
    public void close() {
        // close does not call flush, so callers that need queued messages delivered must flush
        // first.
        webSocket.close();
        sendingThread.close();
        log.info("WebSocket connection closed");
    }

    public boolean isConnected() {
        return webSocket.isConnected();
    }

    @Override
    public void onConnect() {
        log.info("WebSocket connection established");
    }

    @Override
    public void onText(String textMessage) {
        try {
            // Any text frame gets a fixed text reply and is never decoded; a failure to send that
            // reply goes to ExceptionUtil.handle, not to msgHandler.
            webSocket.write("Text is not supported by this server");
        } catch (Exception e) {
            ExceptionUtil.handle(new RuntimeException("Error sending text: " + e, e));
        }
    }

    @Override
    public void onBinary(byte[] binaryMessage) {
        // An IOException from either decode is rethrown unchecked, and a MessageTypeException
        // raised by the string-keyed fallback propagates as it is.
        try {
            VcpMessage vcpMsg;
            try {
                vcpMsg = convertArrayToMsg(binaryMessage);
            } catch (MessageTypeException e) {
                // MessagePack throws MessageTypeException when the keys are not bytes, which is
                // the cue to try the string-keyed form.
                vcpMsg = convertJavaScriptArrayToMsg(binaryMessage);
            }
            msgHandler.handleMessage(vcpMsg);
        } catch (IOException e) {
            throw new RuntimeException("Error reading message: " + e, e);
        }
    }

    @Override
    public void onError(Throwable cause) {
        // Also reached from the sending thread's localError, so every reported failure shares the
        // "Received WebSocket error" prefix.
        msgHandler.handleError("Received WebSocket error: " + cause, cause);
    }

    @Override
    public void onClose(int code, String reason) {
        // The peer's reason text wins, then the description from getCloseReason; for example, code
        // 1006 with an empty reason logs "WebSocket connection closed: transport error".
        String logMsg;
        if (reason == null || reason.isEmpty()) {
            String closeReason = getCloseReason(code);
            if (closeReason != null) {
                logMsg = "WebSocket connection closed: " + closeReason;
            } else {
                logMsg = "WebSocket connection closed" + " for reasons unknown";
            }
        } else {
            logMsg = "WebSocket connection closed: " + reason;
        }
        log.info(logMsg);
        // Only a normal closure (1000) stays out of the handler; every other code, 1001 included,
        // is reported as an error whose text is the log message.
        if (code != 1000) {
            RuntimeException e = new RuntimeException(logMsg);
            msgHandler.handleError(e.getMessage(), e);
        }
    }

    /**
     * Returns null, after logging a warning, for codes below 1000, for 1004 and for anything above
     * 1010; for example, 1004 matches no branch and falls to the final else.
     */
    public static String getCloseReason(int code) {
        String closeReason = null;
        if (code < 1000) {
            log.warning("WebSocket close code is less than 1000, which should not be used: " + code);
        } else if (code == 1000) {
            closeReason = CLOSE_NORMAL;
        } else if (code == 1001) {
            closeReason = ENDPOINT_GOING_AWAY;
        } else if (code == 1002) {
            closeReason = PROTOCOL_ERROR;
        } else if (code == 1003) {
            closeReason = UNSUPPORTED_DATA_TYPE;
        } else if (code == 1005) {
            closeReason = NO_STATUS;
        } else if (code == 1006) {
            closeReason = TRANSPORT_ERROR;
        } else if (code == 1007) {
            closeReason = INCOMPATIBLE_DATA;
        } else if (code == 1008) {
            closeReason = POLICY_ERROR;
        } else if (code == 1009) {
            closeReason = TOO_MUCH_DATA;
        } else if (code == 1010) {
            closeReason = NEGOTIATION_ERROR;
        } else {
            log.warning("Unsupported WebSocket close code: " + code);
        }
        return closeReason;
    }

    /**
     * Reads the same MAP_TEMPLATE layout that convertMsgToByteArray writes, so the two are
     * inverses over VcpCodec.
     */
    private VcpMessage convertArrayToMsg(byte[] bytes) throws IOException {
        Map<Byte, Value> valueMap = messagePack.read(bytes, MAP_TEMPLATE);
        return VcpCodec.decode(valueMap);
    }

    private byte[] convertMsgToByteArray(VcpMessage msg) throws IOException {
        Map<Byte, Value> valueMap = VcpCodec.encode(msg);
        return messagePack.write(valueMap, MAP_TEMPLATE);
    }

    // Converts String keys to Byte keys using their first character; 48 is the ASCII number for '0'
    private VcpMessage convertJavaScriptArrayToMsg(byte[] bytes) throws IOException {
        // Only the first byte of each key counts, so keys such as "1" and "12" both become 1 and
        // only one of their values survives. An empty key makes getBytes()[0] throw
        // ArrayIndexOutOfBoundsException. For example, key "3" has byte 51, and 51 - 48 gives 3.
        Map<String, Value> array = messagePack.read(bytes, STR_MAP_TEMPLATE);
        Map<Byte, Value> arrayMap = new HashMap<Byte, Value>();
        for (String key : array.keySet()) {
            byte byteKey = (byte)(key.getBytes()[0] - 48);
            Value value = array.get(key);
            arrayMap.put(byteKey, value);
        }
        return VcpCodec.decode(arrayMap);
    }

    private byte[] convertMsgToJavaScriptArray(VcpMessage msg) throws IOException {
        Map<Byte, Value> objectMap = VcpCodec.encode(msg);
        Map<String, Value> stringMap = new HashMap<String, Value>();
        for (Byte key : objectMap.keySet()) {
            stringMap.put(String.valueOf(key), objectMap.get(key));
        }
        return messagePack.write(stringMap);
    }

    /**
     * Non-static, so it reads and updates the outer queue, socket and pending counter directly.
     */
    private class WebSocketSendingThread extends QueueProcessorThread<VcpMessage> {

        public static final long TIMEOUT_PERIOD_MILLIS_DEFAULT = 3000;

        /**
         * A value of -1 means no wait is in progress; any positive value is the epoch-millisecond
         * deadline for the connection to appear.
         */
        private long timeoutTime = -1;
        private long timeoutPeriodMillis = TIMEOUT_PERIOD_MILLIS_DEFAULT;

        public WebSocketSendingThread(long sendingTimeoutPeriod) {
            // Hands the outer deque to the superclass, so the messages queued by write are the
            // ones this thread processes.
            super(outgoingMessageQueue);
            timeoutPeriodMillis = sendingTimeoutPeriod;
        }

        public WebSocketSendingThread() {
            this(TIMEOUT_PERIOD_MILLIS_DEFAULT);
        }

        @Override
        public VcpMessage getPoisonPill() {
            // Returns a Psh from the shared static pool; borrowPsh is static, so the new
            // VcpMessagePool instance carries no state into the call.
            return new VcpMessagePool().borrowPsh();
        }

        @Override
        public void process(VcpMessage msg) {
            try {
                // While disconnected, the message goes back to the head, so messages keep their
                // order. With the default 3000 ms, a first failed attempt at time t sets the
                // deadline to t + 3000. Every disconnected attempt after that reports an error,
                // and the message is still put back.
                if (!isConnected()) {
                    if (timeoutTime > 0) {
                        if (System.currentTimeMillis() > timeoutTime) {
                            localError("WebSocket not connected after " + timeoutPeriodMillis + "ms");
                        }
                    } else {
                        timeoutTime = System.currentTimeMillis() + timeoutPeriodMillis;
                        log.info("Waiting for WebSocket connection for " + timeoutPeriodMillis + "ms");
                    }
                    outgoingMessageQueue.putFirst(msg);  // Add message back in, so it can be retried first
                } else {
                    // A successful connected pass clears the deadline, so the next disconnection
                    // starts a fresh wait of timeoutPeriodMillis.
                    timeoutTime = -1;
                    log.fine("Writing message to WebSocket " + msg.toString());
                    webSocket.write(convertMsgToByteArray(msg));
                    // Decremented only after write returns, so flush keeps waiting until the bytes
                    // have been handed to the socket.
                    pendingMessages.decrementAndGet();
                }
            } catch (IOException e) {
                // A message that fails to encode is dropped rather than retried, so it no longer
                // counts as pending.
                pendingMessages.decrementAndGet();
                localError("Error converting VcpMessage to MsgPack: " + e);
            } catch (InterruptedException e) {
                localError("Error taking VcpMessage off outgoing queue: " + e);
            } catch (WebsocketNotConnectedException e) {
                // The socket can drop between isConnected and write; the message is then reported
                // and dropped rather than put back.
                pendingMessages.decrementAndGet();
                localError("Cannot send VcpMessage due to not being connected:\n" + msg.toString());
            }
        }

        private void localError(String errorMsg) {
            onError(new RuntimeException(errorMsg));
        }

    }

}
