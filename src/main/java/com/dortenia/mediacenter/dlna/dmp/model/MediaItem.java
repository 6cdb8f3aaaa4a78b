package com.dortenia.mediacenter.dlna.dmp.model;

import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;

/**
 * A media item found on a media server: its title and the resource to fetch or play.
 */
public class MediaItem {

    private String title;

    private String resourceURL;

    private String mimeType;

    private String protocolInfo;

    private long size;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getResourceURL() {
        return resourceURL;
    }

    public void setResourceURL(String resourceURL) {
        this.resourceURL = resourceURL;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setProtocolInfo(String protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The MIME type, or else the content format of the resource's protocolInfo; null when
     * neither is known.
     */
    public String getDefaultMimeType() {
        if (mimeType != null && mimeType.length() > 0) {
            return mimeType;
        }
        if (protocolInfo != null && protocolInfo.length() > 0) {
            return new ProtocolInfo(protocolInfo).getContentFormat();
        }
        return null;
    }

    /**
     * An item node to announce this item to a renderer; like a remote URL it has no local ID, so
     * its object and parent IDs are "-1".
     */
    public FileItemNode covertToItemNode() {
        String mime = getDefaultMimeType();
        FileItemNode node = new FileItemNode();
        node.setID("-1");
        node.setParentID("-1");
        node.setTitle(title);
        node.setUPnPClass(MediaClassType.getDefaultObjectClass(mime));
        node.setResource(resourceURL, "http-get:*:" + mime + ":*");
        node.setPropertyAttribure("res", "size", Long.toString(size));
        return node;
    }
}
