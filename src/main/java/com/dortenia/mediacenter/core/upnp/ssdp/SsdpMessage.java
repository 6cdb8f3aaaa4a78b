package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.upnp.UPnP;

/**
 * A request sent to the SSDP group: "METHOD URI HTTP/1.1" with HOST set to the group.
 */
public class SsdpMessage extends SsdpHeaderMessage {
    private String method = "NOTIFY";

    private String uri = "*";

    public SsdpMessage() {
        super(null);
        setHeader("HOST", UPnP.SSDP_ADDRESS + ":" + UPnP.SSDP_PORT);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public void setUSN(String usn) {
        setHeader("USN", usn);
    }

    @Override
    public String getHeader() {
        setFirstLine(method + " " + uri + " HTTP/1.1");
        return super.getHeader();
    }

    @Override
    public String toString() {
        return getHeader();
    }
}
