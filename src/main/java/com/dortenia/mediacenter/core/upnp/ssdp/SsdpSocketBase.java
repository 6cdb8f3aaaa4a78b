package com.dortenia.mediacenter.core.upnp.ssdp;

import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.UPnP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

/**
 * A UDP socket for SSDP, bound to an address of the host interface. What it sends to the SSDP
 * group goes out through that interface only.
 */
public class SsdpSocketBase {
    private MulticastSocket socket;

    private String localAddress;

    public SsdpSocketBase() {
        this(HostInterface.getFirstUsableAddress(), 0);
    }

    public SsdpSocketBase(String ipaddr, int port) {
        try {
            InetAddress address = InetAddress.getByName(ipaddr);
            socket = new MulticastSocket(new InetSocketAddress(address, port));
            socket.setNetworkInterface(NetworkInterface.getByInetAddress(address));
            localAddress = ipaddr;
        } catch (IOException e) {
            socket = null;
        }
    }

    /**
     * A socket that receives what is sent to the SSDP group: bound to the group address itself
     * and joined on the host interface only.
     */
    protected SsdpSocketBase(boolean multicast) {
        try {
            InetSocketAddress group = new InetSocketAddress(UPnP.SSDP_ADDRESS, UPnP.SSDP_PORT);
            NetworkInterface networkInterface = HostInterface.getNetworkInterface();
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(group);
            socket.setNetworkInterface(networkInterface);
            socket.joinGroup(group, networkInterface);
            localAddress = HostInterface.getFirstUsableAddress();
        } catch (IOException e) {
            socket = null;
        }
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public boolean isOpened() {
        return socket != null;
    }

    public boolean post(String host, int port, String message) {
        try {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Sends the message to ipaddr on the SSDP port with the given multicast TTL.
     */
    public boolean search(String ipaddr, int ttl, String message) {
        try {
            socket.setTimeToLive(ttl);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return post(ipaddr, UPnP.SSDP_PORT, message);
    }

    /**
     * Null once the socket is closed.
     */
    public SsdpSearchRequest receive() {
        byte[] buffer = new byte[8 * 1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
            return new SsdpSearchRequest(packet, localAddress);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public boolean close() {
        if (socket != null) {
            socket.close();
        }
        return true;
    }
}
