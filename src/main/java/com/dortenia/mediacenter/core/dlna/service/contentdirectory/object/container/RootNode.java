package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentProperty;

/**
 * The root container of a ContentDirectory: ID "0", parent ID "-1".
 */
public class RootNode extends ContainerNode {

    public RootNode() {
        setID("0");
        setParentID("-1");
        setTitle("root");
        setUPnPClass("object.container");
    }

    /**
     * Declares that image, audio and video items (and their derived classes) can be searched for.
     */
    public void setDefaultSearchClass() {
        String[] classes = { "object.item.imageItem", "object.item.audioItem",
                "object.item.videoItem" };
        for (String searchClass : classes) {
            ContentProperty property = new ContentProperty("upnp:searchClass", searchClass);
            property.setAttribute("includeDerived", "1");
            addProperty(property);
        }
    }
}
