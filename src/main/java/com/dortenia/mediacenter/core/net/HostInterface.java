package com.dortenia.mediacenter.core.net;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The one address UPnP traffic uses. The system property "mediacenter.host" names it (127.0.0.1
 * keeps every socket and the SSDP multicast on this machine); unset, the first non-loopback IPv4
 * address of an interface that is up is taken, as on a phone's Wi-Fi.
 */
public class HostInterface {
    public static final String HOST_PROPERTY = "mediacenter.host";

    public static String getFirstUsableAddress() {
        String configured = System.getProperty(HOST_PROPERTY);
        if (configured != null && configured.length() > 0) {
            return configured;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // no interface list: fall back to loopback
        }
        return "127.0.0.1";
    }

    public static InetAddress getInetAddress() throws IOException {
        return InetAddress.getByName(getFirstUsableAddress());
    }

    /**
     * The interface that holds the address, used to join and send SSDP multicast.
     */
    public static NetworkInterface getNetworkInterface() throws IOException {
        return NetworkInterface.getByInetAddress(getInetAddress());
    }

    /**
     * True when the address belongs to this machine.
     */
    public static boolean isLocalAddress(String address) {
        if (address == null) {
            return false;
        }
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            return inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(inetAddress) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
