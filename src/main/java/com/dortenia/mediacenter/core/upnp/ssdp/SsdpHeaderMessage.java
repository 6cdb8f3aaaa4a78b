package com.dortenia.mediacenter.core.upnp.ssdp;

import java.util.ArrayList;
import java.util.List;

/**
 * The text of an SSDP datagram: a start line and header lines, ended by an empty line.
 */
public class SsdpHeaderMessage {
    private String firstLine;

    private final List<String[]> headers = new ArrayList<String[]>();

    public SsdpHeaderMessage(String firstLine) {
        this.firstLine = firstLine;
    }

    protected void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public void setHeader(String name, String value) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                header[1] = value;
                return;
            }
        }
        headers.add(new String[] { name, value });
    }

    public void setHeader(String name, long value) {
        setHeader(name, Long.toString(value));
    }

    public String getHeaderValue(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public String getHeader() {
        StringBuilder text = new StringBuilder(firstLine).append("\r\n");
        for (String[] header : headers) {
            text.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        return text.append("\r\n").toString();
    }
}
