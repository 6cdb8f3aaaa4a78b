/*
 * Holds one subscription's delivery URL, timeout and event counter, and sends its property changes
 * as UPnP event messages. The constructor goes through renew, so a new subscriber already has an
 * expiration. Later renew calls move the deadline, and isExpired compares it with the clock. Each
 * notify call builds an e:propertyset body and posts it to the delivery URL as a NOTIFY carrying
 * the SID and the current sequence number.
 */
package com.dortenia.mediacenter.core.upnp.event;

import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.xml.XML;

/**
 * A control point subscribed to a device's service: where to send its events, until when, and the
 * sequence number of the next one.
 */
public class Subscriber {
    /**
     * Generated once per instance and sent as the SID header of every NOTIFY.
     */
    private final String sid = UPnP.createUUID();

    private final String deliveryURL;

    /**
     * Kept in seconds; renew multiplies it by 1000 to compare with currentTimeMillis.
     */
    private long timeout;

    private long expiration;

    private long seq;

    public Subscriber(String deliveryURL, long timeout) {
        this.deliveryURL = deliveryURL;
        renew(timeout);
    }

    public String getSID() {
        return sid;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * A timeout of -1 never expires.
     */
    public void renew(long timeout) {
        this.timeout = timeout;
        // For example, renew(1800) sets the expiration to now + 1,800,000 ms. Long.MAX_VALUE keeps
        // the check in isExpired false.
        this.expiration = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000;
    }

    public boolean isExpired() {
        // Strictly later, so the subscriber is still valid during the exact millisecond of its
        // expiration.
        return System.currentTimeMillis() > expiration;
    }

    /**
     * Sends one NOTIFY holding the given name/value pairs as properties.
     */
    public boolean notify(String[][] properties) {
        StringBuilder body = new StringBuilder(XML.XML_DECLARATION);
        body.append("<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (String[] property : properties) {
            // Only the value is escaped. The element name is written as given, so each property[0]
            // must already be a valid XML name.
            body.append("<e:property><").append(property[0]).append('>').append(XML.escapeXMLChars(property[1]))
                    .append("</").append(property[0]).append("></e:property>");
        }
        body.append("</e:propertyset>");
        HTTPRequest request = new HTTPRequest();
        request.setMethod("NOTIFY");
        request.setURI(deliveryURL, true);
        request.setHeader(HTTP.CONTENT_TYPE, XML.DEFAULT_CONTENT_TYPE);
        request.setHeader("NT", "upnp:event");
        request.setHeader("NTS", "upnp:propchange");
        request.setHeader("SID", sid);
        // The post-increment sends 0 on the first NOTIFY and advances the counter before the post,
        // so a failed delivery still uses up its number.
        request.setHeader("SEQ", Long.toString(seq++));
        request.setContent(body.toString());
        return request.post(HTTP.getHost(deliveryURL), HTTP.getPort(deliveryURL)).isSuccessful();
    }
}
