package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.upnp.ControlPoint;
import com.dortenia.mediacenter.core.upnp.UPnP;

import java.util.Vector;

/**
 * The search-response sockets of a control point, one per host address.
 */
public class SsdpSearchResponseSocketList extends Vector<SsdpSearchResponseSocket> {
    private static final long serialVersionUID = 1L;

    public boolean open(ControlPoint controlPoint) {
        SsdpSearchResponseSocket socket = new SsdpSearchResponseSocket();
        if (!socket.isOpened()) {
            return false;
        }
        socket.setControlPoint(controlPoint);
        add(socket);
        return true;
    }

    public void start() {
        for (SsdpSearchResponseSocket socket : this) {
            socket.startThread();
        }
    }

    public void stop() {
        for (SsdpSearchResponseSocket socket : this) {
            socket.stopThread();
            socket.close();
        }
        clear();
    }

    /**
     * Sends the message to the SSDP group through every socket, so that responses come back to
     * them.
     */
    public boolean post(SsdpMessage message) {
        boolean sent = false;
        for (SsdpSearchResponseSocket socket : this) {
            sent |= socket.searchWithMessage(UPnP.SSDP_ADDRESS, UPnP.DEFAULT_TTL, message);
        }
        return sent;
    }
}
