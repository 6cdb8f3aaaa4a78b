/*
 * Builds and sends a client request and reads the reply into a new HTTPResponse. post sets Host
 * and Connection, reuses the held socket only for the same host:port, else opens one bound to the
 * host interface with a 15-second connect and read timeout, writes the head and then the body, and
 * parses the response. The socket is closed after any I/O failure, after an unreadable response
 * and after every post that is not keep-alive.
 */
package com.dortenia.mediacenter.core.http;

import com.dortenia.mediacenter.core.net.HostInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP/1.1 client request over a socket bound to the host interface. A keep-alive post
 * keeps the socket for the next post to the same peer; close() releases it.
 */
public class HTTPRequest extends HTTPPacket {
    public static final int TIMEOUT = 15000;

    private String method = "GET";

    private String uri = "/";

    private Socket socket;

    private String peer;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isHeadRequest() {
        return "HEAD".equalsIgnoreCase(method);
    }

    public String getURI() {
        return uri;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    /**
     * With isCheckRelativeURL set, an absolute URL is reduced to its path and query.
     */
    public void setURI(String uri, boolean isCheckRelativeURL) {
        setURI(isCheckRelativeURL ? HTTP.toRelativeURL(uri) : uri);
    }

    public void setHost(String host) {
        setHeader(HTTP.HOST, host);
    }

    public void setConnection(String value) {
        setHeader(HTTP.CONNECTION, value);
    }

    /**
     * The request line and header lines, each ending in CRLF, without the empty line after them.
     */
    public String getHeader() {
        // Callers must write the blank line that ends the head, as post does right after.
        return method + " " + uri + " HTTP/1.1\r\n" + getHeaderLines();
    }

    public HTTPResponse post(String host, int port) {
        return post(host, port, false);
    }

    public HTTPResponse post(String host, int port, boolean isKeepAlive) {
        HTTPResponse response = new HTTPResponse();
        setHost(host + ":" + port);
        setConnection(isKeepAlive ? "Keep-Alive" : "close");
        try {
            // A held socket to a different peer is dropped before connecting.
            if (socket != null && !(host + ":" + port).equals(peer)) {
                close();
            }
            if (socket == null || socket.isClosed()) {
                peer = host + ":" + port;
                socket = new Socket();
                // Port 0 lets the system choose the local port on the host interface's address.
                socket.bind(new InetSocketAddress(HostInterface.getInetAddress(), 0));
                socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
            }
            OutputStream out = socket.getOutputStream();
            out.write(getHeader().getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            InputStream contentIn = getContentInputStream();
            if (contentIn != null) {
                byte[] buffer = new byte[HTTP.getChunkSize()];
                int read;
                // The body stream is read to its end and sent raw; its length must already be in
                // Content-Length, since the headers have been written before it.
                while ((read = contentIn.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } else {
                out.write(getContent());
            }
            out.flush();
            // HEAD replies carry no body, so only the status line and headers are read.
            if (!response.set(socket.getInputStream(), isHeadRequest())) {
                close();
            }
        } catch (IOException e) {
            // An I/O failure is reported as status 500 instead of being thrown.
            response.setStatusCode(500);
            close();
        } finally {
            if (!isKeepAlive) {
                close();
            }
        }
        return response;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
    }
}
