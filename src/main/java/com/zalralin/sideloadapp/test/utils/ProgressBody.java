/*
 * Wraps an OkHttp RequestBody and writes it through a counting sink. That sink calls the listener
 * with the running byte total and the wrapped body's length.
 */
package com.zalralin.sideloadapp.test.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Sends another body unchanged and reports the bytes written so far to its listener.
 */
public class ProgressBody extends RequestBody {
    private final RequestBody body;
    private final ProgressListener listener;

    public ProgressBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Taken from the wrapped body; OkHttp uses -1 when the length is unknown.
        long total = contentLength();
        // A new counter is made per writeTo call, so a repeated write starts again from zero.
        // Reports come as the Okio buffer passes bytes on, not per write of the wrapped body.
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                listener.onProgress(written, total);
            }
        });
        body.writeTo(counting);
        // Without this flush, bytes still held in the buffer, and the last progress report, would
        // never reach sink.
        counting.flush();
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten, long totalSize);
    }
}
