package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * The allowedValueRange of a state variable, values as written in the SCPD.
 */
public class AllowedValueRange {
    private final Node node;

    public AllowedValueRange(Node node) {
        this.node = node;
    }

    public String getMaximum() {
        return node.getNodeValue("maximum");
    }
}
