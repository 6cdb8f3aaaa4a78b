package com.dortenia.mediacenter.core.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response read from a socket by {@link HTTPRequest#post(String, int, boolean)}.
 */
public class HTTPResponse extends HTTPPacket {
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccessful() {
        return HTTPStatus.isSuccessful(statusCode);
    }

    /**
     * Reads the status line and headers, and the body unless onlyHeader is set. A stream that
     * cannot be read leaves status 500.
     */
    public boolean set(InputStream in, boolean onlyHeader) {
        try {
            String statusLine = HTTPPacket.readLine(in);
            if (statusLine == null) {
                setStatusCode(500);
                return false;
            }
            String[] fields = statusLine.split(" ");
            setStatusCode(Integer.parseInt(fields[1]));
            readHeaders(in);
            if (!onlyHeader) {
                readContent(in);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            setStatusCode(500);
            return false;
        }
    }
}
