package com.dortenia.mediacenter.core.upnp.ssdp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;

/**
 * A received SSDP datagram: an M-SEARCH, a NOTIFY (alive or byebye), a search response, or one of
 * the X- requests a controller sends to the group.
 */
public class SsdpSearchRequest extends SsdpHeaderMessage {
    private final String firstLine;

    private final String remoteAddress;

    private final int remotePort;

    private final String localAddress;

    private volatile boolean enabled = true;

    public SsdpSearchRequest(DatagramPacket packet, String localAddress) {
        super(null);
        InputStream in = new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
        String line;
        try {
            line = readLine(in);
            readHeaders(in);
        } catch (IOException e) {
            line = null;
        }
        firstLine = line == null ? "" : line.trim();
        setFirstLine(firstLine);
        this.remoteAddress = packet.getAddress().getHostAddress();
        this.remotePort = packet.getPort();
        this.localAddress = localAddress;
    }

    public String getMethod() {
        return firstLine.split(" ")[0];
    }

    /**
     * The request URI of the start line, "*" for M-SEARCH and NOTIFY.
     */
    public String getURI() {
        String[] fields = firstLine.split(" ");
        return fields.length > 1 ? fields[1] : "";
    }

    public boolean isSearchResponse() {
        return firstLine.startsWith("HTTP/");
    }

    public boolean isMSearch() {
        return "M-SEARCH".equalsIgnoreCase(getMethod());
    }

    public boolean isNotify() {
        return "NOTIFY".equalsIgnoreCase(getMethod());
    }

    public boolean isAlive() {
        return isNotify() && "ssdp:alive".equalsIgnoreCase(getHeaderValue("NTS"));
    }

    public boolean isByeBye() {
        return isNotify() && "ssdp:byebye".equalsIgnoreCase(getHeaderValue("NTS"));
    }

    public String getLocation() {
        return getHeaderValue("LOCATION");
    }

    public String getST() {
        return getHeaderValue("ST");
    }

    public String getUSN() {
        return getHeaderValue("USN");
    }

    /**
     * The search target of a search or a response, else the notification type.
     */
    public String getTarget() {
        return isSearchResponse() || isMSearch() ? getST() : getHeaderValue("NT");
    }

    /**
     * The device UDN, the part of the USN before "::".
     */
    public String getUDN() {
        String usn = getUSN();
        if (usn == null) {
            return null;
        }
        int index = usn.indexOf("::");
        return index < 0 ? usn : usn.substring(0, index);
    }

    /**
     * Tells the kinds of packet apart, so that tasks for the same target and location are only
     * duplicates when they are of the same kind: 0 alive, 1 search response, 2 byebye, 3 other.
     */
    public int getPriority() {
        if (isAlive()) {
            return 0;
        }
        if (isSearchResponse()) {
            return 1;
        }
        return isByeBye() ? 2 : 3;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * The address of the interface the packet came in on.
     */
    public String getLocalAddress() {
        return localAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
