/*
 * Defines how messages are exchanged. A caller registers a handler through startTransceiver, then
 * writes, flushes and closes, and incoming messages and errors arrive through the handler's two
 * callbacks.
 */
package com.sytetix.protocol.vcp.messaging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.Map;

import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;

public interface VcpTransceiver extends Closeable, Flushable {

    /**
     * MessagePack template for maps from byte keys to values, the binary form messages are read
     * from and written as.
     */
    public static final Template<Map<Byte, Value>> MAP_TEMPLATE = Templates.tMap(Templates.TByte, Templates.TValue);

    public void startTransceiver(VcpMessageHandler msgHandler) throws IOException;

    public void write(VcpMessage msg) throws IOException;

    public void flush();

    public void close();

    public interface VcpMessageHandler {

        public void handleMessage(VcpMessage msg);

        public void handleError(String errorMsg, Throwable cause);

    }

}
