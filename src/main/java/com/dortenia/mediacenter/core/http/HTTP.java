package com.dortenia.mediacenter.core.http;

import java.net.MalformedURLException;
import java.net.URL;

public class HTTP {
    public static final String HOST = "HOST";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String CONTENT_LENGTH = "Content-Length";

    public static final String CONNECTION = "Connection";

    private static int chunkSize = 8 * 1024;

    public static int getChunkSize() {
        return chunkSize;
    }

    /**
     * The host of an absolute URL, or "" when the URL cannot be parsed.
     */
    public static String getHost(String urlString) {
        try {
            return new URL(urlString).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * The port of an absolute URL; 80 when it names none, and 0 when it cannot be parsed.
     */
    public static int getPort(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        } catch (MalformedURLException e) {
            return 0;
        }
    }

    /**
     * The path and query of an absolute URL; a relative one is returned unchanged.
     */
    public static String toRelativeURL(String urlString) {
        try {
            URL url = new URL(urlString);
            String path = url.getPath().length() == 0 ? "/" : url.getPath();
            return url.getQuery() == null ? path : path + "?" + url.getQuery();
        } catch (MalformedURLException e) {
            return urlString;
        }
    }
}
