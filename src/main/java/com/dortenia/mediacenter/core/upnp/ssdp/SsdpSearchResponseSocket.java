/*
 * Receives SSDP search traffic on a datagram socket on its own thread and hands each packet to a
 * dispatcher bound to the control point. startThread names and starts that thread. stopThread
 * clears the thread field, which the loop checks before each receive, so the loop ends after the
 * current receive returns. Outgoing searches pass header or message text to the inherited search.
 */
package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.upnp.ControlPoint;

import java.net.DatagramSocket;

public class SsdpSearchResponseSocket extends SsdpSocketBase implements Runnable {
    private volatile Thread thread = null;
    private ControlPoint controlPoint = null;

    public SsdpSearchResponseSocket(String ipaddr, int port) {
        super(ipaddr, port);
        setControlPoint(null);
    }

    public SsdpSearchResponseSocket() {
        setControlPoint(null);
    }

    public void setControlPoint(ControlPoint ctrlPoint) {
        this.controlPoint = ctrlPoint;
    }

    public boolean searchWithHeader(String ipaddr, int ttl, SsdpHeaderMessage header) {
        return search(ipaddr, ttl, header.getHeader());
    }

    public boolean searchWithMessage(String ipaddr, int ttl, SsdpMessage msg) {
        return search(ipaddr, ttl, msg.toString());
    }

    public ControlPoint getControlPoint() {
        return this.controlPoint;
    }

    public void startThread() {
        StringBuffer sb = new StringBuffer();
        sb.append("Acme.SSDPSearchResponseSocket/");
        DatagramSocket ds = getSocket();
        // The thread name includes the local address and port only when the socket reports a local
        // address.
        if (ds.getLocalAddress() != null) {
            sb.append(ds.getLocalAddress()).append(':');
            sb.append(ds.getLocalPort());
        }
        this.thread = new Thread(this, sb.toString());
        this.thread.start();
    }

    public void stopThread() {
        this.thread = null;
    }

    public void run() {
        Thread thisThread = Thread.currentThread();
        // Read once, so a control point set after the thread starts is not used by this loop.
        ControlPoint ctrlPoint = getControlPoint();
        while (this.thread == thisThread) {
            Thread.yield();
            SsdpSearchRequest ssdpPacket = receive();
            // A null packet from receive ends the thread at once, without waiting for stopThread.
            if (ssdpPacket == null) {
                return;
            }
            if (ctrlPoint != null) {
                new SsdpResponseDispatcher(ctrlPoint, ssdpPacket).dispatch();
            }
        }
    }
}
