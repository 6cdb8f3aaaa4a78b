/*
 * Pairs each service with its full type URN. BaseActionRequest passes getId() to the device to
 * find the service whose action it builds, so a wrong URN here means no service is found and
 * post() fails without sending.
 */
package com.dortenia.mediacenter.core.dlna.enumeration;

public enum ServiceType {
    AVTransport("urn:schemas-upnp-org:service:AVTransport:1"),
    RenderingControl("urn:schemas-upnp-org:service:RenderingControl:1"),
    ConnectionManager("urn:schemas-upnp-org:service:ConnectionManager:1"),
    ContentDirectory("urn:schemas-upnp-org:service:ContentDirectory:1"),
    RemoteControl("urn:schemas-upnp-org:service:RemoteControl:1"),
    MediaReceiverRegistrar("urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1");

    /**
     * Set once by the constructor and never changed.
     */
    private final String id;

    ServiceType(String id) {
        this.id = id;
    }

    /**
     * The full service type URN.
     */
    public String getId() {
        return id;
    }
}
