/*
 * Compresses and decompresses whole byte arrays in the zlib format using java.util.zip. Output is
 * gathered 1024 bytes at a time into a buffer whose starting size is the input length.
 */
package com.sytetix.protocol.vcp.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ZLibUtil {

    public static byte[] compress(byte[] data) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        // finish() was called beforehand, so deflate keeps producing output until the whole
        // stream, trailer included, has been emitted.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();
        deflater.end();
        return outputStream.toByteArray();
    }

    public static byte[] deCompress(byte[] data) throws DataFormatException, IOException {
        Inflater inflater = new Inflater();
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(
                data.length);
        try {
            inflater.setInput(data);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output with no input left means the data ended before the stream's end
                // marker; without this check the loop would repeat forever on truncated input.
                if (count == 0 && inflater.needsInput()) {
                    throw new DataFormatException("Incomplete zlib stream");
                }
                byteOutputStream.write(buffer, 0, count);
            }
        } finally {
            // Frees the Inflater's native memory, which is not freed until end is called.
            inflater.end();
        }
        byteOutputStream.close();
        return byteOutputStream.toByteArray();
    }

}
