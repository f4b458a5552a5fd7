/*
 * Receives a download as base64 text in pieces and writes it to a temporary file. start opens a
 * session and returns a random id, append decodes and writes each chunk for that id, and finish
 * returns the file once exactly the declared size has arrived. Only one session is open at a time,
 * and abort or close deletes the partial file.
 */
package com.syvenia.app;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

final class ChunkedSave {
    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    static final long MAX = 500L * 1024 * 1024;
    private File file;
    private OutputStream stream;
    private String id;
    private long expected;
    private long written;

    String start(File directory, long size) throws IOException {
        if (stream != null) throw new IOException("Another download is being prepared.");
        if (size < 0 || size > MAX) throw new IOException("Output exceeds 500 MB.");
        file = File.createTempFile("cuteboy-save-", ".bin", directory);
        try { stream = new FileOutputStream(file); }
        catch (IOException exception) { file.delete(); file = null; throw exception; }
        expected = size;
        written = 0;
        id = UUID.randomUUID().toString();
        return id;
    }

    private void check(String sessionId) throws IOException {
        if (stream == null || !id.equals(sessionId)) throw new IOException("Download session expired.");
    }

    void append(String sessionId, String encoded) throws IOException {
        check(sessionId);
        // Caps the text at 262,144 characters, about 196,608 decoded bytes.
        if (encoded.length() > 256 * 1024) throw new IOException("Download chunk is too large.");
        byte[] data;
        try { data = Base64.decode(encoded, Base64.DEFAULT); }
        catch (IllegalArgumentException exception) { throw new IOException("Invalid download chunk."); }
        // With expected 10 and written 8, a 3-byte chunk is refused before anything is written.
        if (written + data.length > expected) throw new IOException("Download size mismatch.");
        stream.write(data);
        written += data.length;
    }

    File finish(String sessionId) throws IOException {
        check(sessionId);
        if (written != expected) throw new IOException("Download is incomplete.");
        stream.close();
        stream = null;
        File result = file;
        // Clearing file and id hands the file to the caller, so a later close will not delete it.
        file = null;
        id = null;
        return result;
    }

    /**
     * A stale id cannot discard a newer session.
     */
    void abort(String sessionId) { if (id != null && id.equals(sessionId)) close(); }

    void close() {
        try { if (stream != null) stream.close(); } catch (IOException ignored) {}
        stream = null;
        if (file != null) file.delete();
        file = null;
        id = null;
    }
}
