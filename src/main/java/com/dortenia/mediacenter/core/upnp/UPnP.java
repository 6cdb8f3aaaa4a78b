/*
 * Gathers the constants and small static helpers shared by the UPnP code: the server string,
 * uuid-prefixed random identifiers, an XML parser and the removal of a namespace prefix.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.xml.Parser;

import java.util.UUID;

public class UPnP {
    public static final String NAME = "MediaCenter";

    public static final String VERSION = "1.0";

    public static final String SSDP_ADDRESS = "239.255.255.250";

    public static final int SSDP_PORT = 1900;

    public static final int DEFAULT_TTL = 4;

    public static final int DEFAULT_LEASE_TIME = 1800;

    public static final String ROOT_DEVICE = "upnp:rootdevice";

    public static String getServerName() {
        return "Android UPnP/1.0 " + NAME + "/" + VERSION;
    }

    public static String createUUID() {
        return "uuid:" + UUID.randomUUID();
    }

    /**
     * Each call makes a new Parser, so no two callers share one instance.
     */
    public static Parser getXMLParser() {
        return new Parser();
    }

    /**
     * "u:Browse" gives "Browse".
     */
    public static String localName(String name) {
        // With no colon, indexOf gives -1 and the whole name comes back. "a:b:c" gives "b:c".
        return name == null ? null : name.substring(name.indexOf(':') + 1);
    }
}
