/*
 * Reads the mimetype, width and url values of one icon node again on each call, caching nothing.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.common.util.StringUtils;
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
        // Parsing falls back to the 0 passed in when the width is absent or not a number.
        return StringUtils.parseInt(node.getNodeValue("width"), 0);
    }

    public String getURL() {
        return node.getNodeValue("url");
    }
}
