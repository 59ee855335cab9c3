/*
 * Writes a multipart/form-data body by hand straight into an HttpURLConnection. The constructor
 * opens the output stream, so each part goes out in call order as it is added. getresponsecode
 * must come last: it writes the closing boundary, closes the stream and reads the status. Headers
 * go through the PrintWriter while file bytes go to the raw stream beneath it, so each side is
 * flushed before the other writes.
 */
package com.zalralin.sideloadapp.test.network;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST over HttpURLConnection. A null upload file stands for the bundled
 * asset named archiveName.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    /**
     * Part contents must not contain this boundary string, or the receiver would split the body
     * there.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;
    private final Context context;
    private final String archiveName;

    public MultipartUtility(String requestURL, String charset, Context context, String archiveName) throws IOException {
        this.context = context;
        this.archiveName = archiveName;
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream makes the connection, so an unreachable host throws
        // IOException from the constructor.
        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        // append is not covered by the PrintWriter's autoflush, hence the explicit flush before
        // any raw bytes can follow.
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED)
                .append(LINE_FEED).append(value).append(LINE_FEED).flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile == null ? archiveName : uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED)
                .append("Content-Type: application/zip").append(LINE_FEED)
                .append(LINE_FEED).flush();
        // With no file, the bytes come from the asset named archiveName, so a Context is needed
        // only in that case.
        try (InputStream in = uploadFile == null ? context.getAssets().open(archiveName) : new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        }
        // Raw bytes are flushed before the trailing line feed goes through the writer, so the
        // part's end follows its data.
        outputStream.flush();
        writer.append(LINE_FEED).flush();
    }

    /**
     * Ends the body, sends it and returns the HTTP status.
     */
    public int getresponsecode() throws IOException {
        // The final boundary ends with two dashes; closing the writer also closes the connection's
        // output stream.
        writer.append("--").append(boundary).append("--").append(LINE_FEED).close();
        try {
            return httpConn.getResponseCode();
        } finally {
            // The connection is released even when reading the status throws.
            httpConn.disconnect();
        }
    }
}
