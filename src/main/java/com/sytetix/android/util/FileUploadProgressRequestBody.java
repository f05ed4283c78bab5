/*
 * Streams a file into an OkHttp request body in reads of up to 1024 bytes and passes the running
 * byte total to a ProgressListener after each read, so a caller can show upload progress. The
 * listener runs on whichever thread writes the request.
 */
package com.sytetix.android.util;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileUploadProgressRequestBody extends RequestBody {
    //The amount of bytes per chunk
    private static final int SEGMENT_SIZE = 1024;

    private final File file;
    private final ProgressListener listener;
    private final MediaType mediaType;

    public FileUploadProgressRequestBody(File file, MediaType mediaType, ProgressListener listener) {
        this.file = file;
        this.mediaType = mediaType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = Okio.source(file);
        try {
        long read;
        //Keeps track of all the bytes transferred so far
        int transferred = 0;
        // Each read moves at most SEGMENT_SIZE bytes straight into the sink's buffer; for a
        // 2500-byte file read in full chunks the listener sees 1024, 2048 and 2500, and then read
        // returns -1 at end of file.
        while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
            transferred += read;
            // Flushing after every chunk pushes the bytes out before progress is reported, so the
            // count follows what has left the buffer rather than what was only read.
            sink.flush();
            listener.transferred(transferred);
        }
        } finally {
            source.close();
        }
    }


    /** This is our notification interface for upload progress */
    public interface ProgressListener {
        void transferred(int num);
    }
}
