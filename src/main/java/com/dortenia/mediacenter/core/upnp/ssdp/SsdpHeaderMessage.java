package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.http.HTTPPacket;

/**
 * The text of an SSDP datagram: a start line and header lines, ended by an empty line.
 */
public class SsdpHeaderMessage extends HTTPPacket {
    private String firstLine;

    public SsdpHeaderMessage(String firstLine) {
        this.firstLine = firstLine;
    }

    protected void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    public void setHeader(String name, long value) {
        setHeader(name, Long.toString(value));
    }

    public String getHeader() {
        return firstLine + "\r\n" + getHeaderLines() + "\r\n";
    }
}
