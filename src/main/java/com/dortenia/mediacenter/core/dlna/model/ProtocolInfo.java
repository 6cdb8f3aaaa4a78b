/*
 * Splits a protocolInfo string into its four fields and keeps the additional info as name/value
 * attributes, which callers can clear and refill. toString joins the fields back with colons and
 * the pairs with semicolons.
 */
package com.dortenia.mediacenter.core.dlna.model;

import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

/**
 * A res protocolInfo, "protocol:network:contentFormat:additionalInfo", e.g.
 * "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=0". The additional info is kept as
 * name=value pairs; none is written as "*".
 */
public class ProtocolInfo {

    private String protocol;

    private String network;

    private String contentFormat;

    private AttributeList additionInfo = new AttributeList();

    /**
     * Missing fields give network "*" and a null content format.
     */
    public ProtocolInfo(String protocolInfo) {
        // The limit of 4 keeps later colons inside the additional info, so "a:b:c:d:e" gives the
        // fourth field "d:e".
        String[] fields = protocolInfo.split(":", 4);
        protocol = fields[0];
        network = fields.length > 1 ? fields[1] : "*";
        contentFormat = fields.length > 2 ? fields[2] : null;
        // A fourth field of "*" means there is no additional info, so the list stays empty and
        // toString writes "*" again.
        if (fields.length > 3 && !"*".equals(fields[3])) {
            for (String info : fields[3].split(";")) {
                int index = info.indexOf('=');
                // A piece without '=' is kept with an empty value, so "FLAG" is written back as
                // "FLAG=".
                if (index == -1) {
                    addAdditionInfo(info, "");
                } else {
                    addAdditionInfo(info.substring(0, index), info.substring(index + 1));
                }
            }
        }
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getContentFormat() {
        return contentFormat;
    }

    /**
     * The DLNA.ORG_PN profile, or null.
     */
    public String getDlnaOrgPn() {
        // Matches the name exactly as written, "DLNA.ORG_PN"; a null result means that pair is
        // absent.
        Attribute pn = additionInfo.getAttribute("DLNA.ORG_PN");
        return pn != null ? pn.getValue() : null;
    }

    /**
     * Clearing and then adding replaces the additional info; adding alone appends after the pairs
     * already there.
     */
    public void clearAdditionInfo() {
        additionInfo.clear();
    }

    public void addAdditionInfo(String name, String value) {
        additionInfo.add(new Attribute(name, value));
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        for (Attribute attribute : additionInfo) {
            if (info.length() > 0) {
                info.append(';');
            }
            info.append(attribute.getName()).append('=').append(attribute.getValue());
        }
        // Example: "http-get:*:image/jpeg:*" parses to an empty list and is written back
        // unchanged.
        return protocol + ":" + network + ":" + contentFormat + ":"
                + (info.length() > 0 ? info : "*");
    }
}
