// Stand-in for the Google HTTP client: content to upload, held as bytes.
package com.google.api.client.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ByteArrayContent {
    private final byte[] bytes;

    private ByteArrayContent(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The string's UTF-8 bytes. */
    public static ByteArrayContent fromString(String type, String content) {
        // Drops type, which the real class keeps as content type.
        return new ByteArrayContent(content.getBytes(StandardCharsets.UTF_8));
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(bytes);
    }
}
