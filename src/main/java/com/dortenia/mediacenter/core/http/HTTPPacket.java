/*
 * Holds the headers and body shared by requests and responses and reads them off a stream. Headers
 * sit in an ordered list; setHeader replaces the first case-insensitive match, while readHeaders
 * appends, so parsed duplicates stay and getHeaderValue returns the first. The body is a byte
 * array or an input stream; setting bytes drops the stream and updates Content-Length. Readers
 * call readLine for the start line, then readHeaders, then readContent.
 */
package com.dortenia.mediacenter.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Headers and content shared by {@link HTTPRequest} and {@link HTTPResponse}. Header names are
 * matched ignoring case and keep their order.
 */
public class HTTPPacket {
    /**
     * Each entry is a two-element array {name, value}; setHeader overwrites the value slot in
     * place.
     */
    private final List<String[]> headers = new ArrayList<String[]>();

    private byte[] content = new byte[0];

    private InputStream contentInputStream;

    private long contentLength = -1;

    public void setHeader(String name, String value) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                header[1] = value;
                return;
            }
        }
        headers.add(new String[] { name, value });
    }

    /**
     * Null when the header is absent.
     */
    public String getHeaderValue(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    protected String getHeaderLines() {
        StringBuilder lines = new StringBuilder();
        for (String[] header : headers) {
            lines.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        return lines.toString();
    }

    public void setContent(byte[] content) {
        this.content = content;
        this.contentInputStream = null;
        // Also writes the Content-Length header, keeping it in step with the array.
        setContentLength(content.length);
    }

    public void setContent(String content) {
        setContent(content.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] getContent() {
        return content;
    }

    public String getContentString() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
        setHeader(HTTP.CONTENT_LENGTH, Long.toString(contentLength));
    }

    public InputStream getContentInputStream() {
        return contentInputStream;
    }

    public void setContentInputStream(InputStream contentInputStream) {
        // Only the stream is stored; content and Content-Length stay as they were, so the length
        // must be set separately.
        this.contentInputStream = contentInputStream;
    }

    /**
     * Reads one line ending in CRLF or LF, without reading past it; null at the end of the stream.
     */
    protected static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time so nothing after the line is taken from the stream; a CR is
        // dropped wherever it appears.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // An empty line before the end returns "", which readHeaders takes as the end of the
        // headers; null comes only when nothing was read.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    /**
     * Reads header lines up to the empty line that ends them.
     */
    protected void readHeaders(InputStream in) throws IOException {
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            // Lines without a colon, or starting with one, are skipped.
            if (colon > 0) {
                headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
            }
        }
    }

    /**
     * Reads the body after the headers: chunked, by Content-Length, or up to the end of the stream.
     */
    protected void readContent(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String encoding = getHeaderValue("Transfer-Encoding");
        String length = getHeaderValue(HTTP.CONTENT_LENGTH);
        if (encoding != null && encoding.equalsIgnoreCase("chunked")) {
            String sizeLine;
            while ((sizeLine = readLine(in)) != null) {
                int semicolon = sizeLine.indexOf(';');
                // The size is hex and any chunk extension after ';' is ignored, e.g. "1a;x=y"
                // gives 26 bytes; a malformed size throws NumberFormatException.
                int size = Integer.parseInt((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
                if (size == 0) {
                    // A zero-size chunk ends the body; trailer headers after it are appended to
                    // this packet.
                    readHeaders(in);
                    break;
                }
                copy(in, body, size);
                // Consumes the CRLF that follows each chunk's data.
                readLine(in);
            }
        } else if (length != null) {
            copy(in, body, Long.parseLong(length.trim()));
        } else {
            // With neither header the body runs until the peer closes the stream.
            copy(in, body, Long.MAX_VALUE);
        }
        content = body.toByteArray();
        contentLength = content.length;
    }

    public static void copy(InputStream in, ByteArrayOutputStream out, long length) throws IOException {
        byte[] buffer = new byte[HTTP.getChunkSize()];
        long remaining = length;
        while (remaining > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }
}
