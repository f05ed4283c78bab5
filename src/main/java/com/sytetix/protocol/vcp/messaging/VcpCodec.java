package com.sytetix.protocol.vcp.messaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessageTypeException;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.Converter;

/**
 * Encodes/decodes VcpMessage instances to/from MsgPack Values.
 * 
 */
public class VcpCodec {
    /**
     * Optional fields are omitted rather than written as zero: the sender ID only when nonzero,
     * flags only when the compression bit is set, and data only when non-null.
     */
    public static Map<Byte, Value> encode(VcpMessage message) {
        Map<Byte, Value> map = new HashMap<Byte, Value>();
        
        map.put(VcpMessage.TYPE_KEY, ValueFactory.createIntegerValue(message.getMsgType()));
        map.put(VcpMessage.CONNECTION_ID_KEY, ValueFactory.createIntegerValue(message.getConnectionId()));
        map.put(VcpMessage.SEQUENCE_KEY, ValueFactory.createIntegerValue(message.getSeqNumber()));
        map.put(VcpMessage.ACKNOWLEDGE_KEY, ValueFactory.createIntegerValue(message.getAckNumber()));
        map.put(VcpMessage.TIMESTAMP_KEY, ValueFactory.createIntegerValue(message.getTimestamp()));
        // decode maps a missing sender key back to 0, so this round-trips.
        if (message.getSenderConnectionId() != 0) {
            map.put(VcpMessage.SENDER_CONNECTION_ID_KEY, ValueFactory.createIntegerValue(message.getSenderConnectionId()));
        }
        
        // Flags travel only when bit 0 is set. Flags 0x03 are written as 3, while 0x02 is omitted
        // and decodes as 0.
        if (message.isMessageCompressionEnabled()) {
            map.put(VcpMessage.FLAGS_KEY, ValueFactory.createIntegerValue(message.getFlags()));
        }
        if (message.getData() != null) {
            map.put(VcpMessage.DATA_KEY, ValueFactory.createRawValue(message.getData()));
        }
        
        return map;
    }

    /**
     * Required keys are checked before any conversion, so a missing one throws
     * IllegalArgumentException naming the key. A wrong value type throws RuntimeException from
     * convertValue.
     */
    public static VcpMessage decode(Map<Byte, Value> map) {
        Value msgTypeValue = getRequiredMsgPackMapValue(map, VcpMessage.TYPE_KEY);
        Value connectionIdValue = getRequiredMsgPackMapValue(map, VcpMessage.CONNECTION_ID_KEY);
        Value seqNumberValue = getRequiredMsgPackMapValue(map, VcpMessage.SEQUENCE_KEY);
        Value ackNumberValue = getRequiredMsgPackMapValue(map, VcpMessage.ACKNOWLEDGE_KEY);
        Value timestampValue = getRequiredMsgPackMapValue(map, VcpMessage.TIMESTAMP_KEY);
        Value dataValue = map.get(VcpMessage.DATA_KEY);
        Value senderValue = map.get(VcpMessage.SENDER_CONNECTION_ID_KEY);
        Value flagsValue = map.get(VcpMessage.FLAGS_KEY);
        try {
            long senderConnectionId = senderValue != null ? convertValue(senderValue , Templates.TLong) : 0;
            byte[] data = dataValue != null ? convertValue(dataValue , Templates.TByteArray) : null;
            int flags = flagsValue != null ? convertValue(flagsValue , Templates.TInteger) : 0;
            int msgType = convertValue(msgTypeValue , Templates.TInteger);
            long connectionId = convertValue(connectionIdValue , Templates.TLong);
            int seqNumber = convertValue(seqNumberValue , Templates.TInteger);
            int ackNumber = convertValue(ackNumberValue , Templates.TInteger);
            long timestamp = convertValue(timestampValue , Templates.TLong);
            // reset() validates the decoded fields and throws RuntimeException for an invalid
            // message, for example a PSH without data.
            VcpMessage msg = VcpMessagePool.borrowMessage(msgType);
            msg.reset(msgType, connectionId, senderConnectionId, seqNumber, ackNumber, timestamp, data, flags);
            return msg;
        } catch (IOException e) {
            throw new RuntimeException("Error converting map data: " + e);
        }
    }

    /**
     * Get a MsgPack Map Value from a Map<Byte,Value> that was received from another system.
     * @param map The map that is to contain the required value
     * @param key The key associated with the required value
     * @return The MsgPack Value associated with the provided key
     * @throws IllegalArgumentException if the provided key is not present in the Map.
     */
    private static Value getRequiredMsgPackMapValue(Map<Byte, Value> map, byte key) {
        // key is a byte, so it boxes to Byte and matches the map's keys. An int key would box to
        // Integer and never match.
        Value val = map.get(key);
        if ( val == null ) {
            throw new IllegalArgumentException("Map Key '" + key + "' is missing from MsgPack Map");
        }
        return val;
    }

    /**
     * Converts a MsgPack Value to a Java object of the specified type via the specified
     * template.
     * @param value The value to convert.
     * @param template The template to use to convert the value.
     * @return The Java object represented by the MsgPack Value.
     * @throws IOException If the MsgPack Value could not be converted.
     */
    public static <T> T convertValue(Value value, Template<T> template) throws IOException {
        // MessageTypeException is unchecked. It is rewrapped with the template class and the
        // offending value for the log.
        try {
            Converter converter = new Converter(value);
            T converted = converter.read(template);
            converter.close();
            return converted;
        } catch(MessageTypeException e) {
            throw new RuntimeException("Error converting value using "
                    + template.getClass().getName() + " template: " + value, e);
        }
    }
}
