package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.xml.Node;

/**
 * An icon entry of a device description.
 */
public class Icon {
    private final Node node;

    public Icon(Node node) {
        this.node = node;
    }

    public String getMimeType() {
        return node.getNodeValue("mimetype");
    }

    public int getWidth() {
        return parse(node.getNodeValue("width"));
    }

    public String getURL() {
        return node.getNodeValue("url");
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
