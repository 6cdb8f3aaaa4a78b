package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.upnp.ControlPoint;
import com.dortenia.mediacenter.core.upnp.UPnP;

/**
 * Hands a packet received by a control point's socket to the control point as a task. A root
 * device packet replaces the pending ones for the same description location.
 */
public class SsdpResponseDispatcher {
    private final ControlPoint controlPoint;

    private final SsdpSearchRequest packet;

    public SsdpResponseDispatcher(ControlPoint controlPoint, SsdpSearchRequest packet) {
        this.controlPoint = controlPoint;
        this.packet = packet;
    }

    public void dispatch() {
        if (packet.isMSearch()) {
            return;
        }
        SsdpRequestTask task = new SsdpRequestTask(controlPoint, controlPoint, packet);
        task.setReplacing(UPnP.ROOT_DEVICE.equals(packet.getTarget()));
        task.execute();
    }
}
