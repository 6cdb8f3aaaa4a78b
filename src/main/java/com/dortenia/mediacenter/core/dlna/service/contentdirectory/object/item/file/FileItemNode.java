/*
 * An item that keeps a local File alongside setters for its res, storage, genre, artist, album and
 * creator properties. The res property holds the URL as its value, with protocolInfo and any
 * further attributes put on that same property.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.ItemNode;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;

/**
 * An item backed by a local file.
 */
public class FileItemNode extends ItemNode {

    private File file;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setResource(String url, String protocolInfo) {
        setResource(url, protocolInfo, null);
    }

    /**
     * Sets the res property to the URL, with protocolInfo and the given attributes (size,
     * duration, resolution ...) as its attributes.
     */
    public void setResource(String url, String protocolInfo, AttributeList attributes) {
        setProperty("res", url);
        setPropertyAttribure("res", "protocolInfo", protocolInfo);
        // A null list leaves res with only the URL and protocolInfo.
        if (attributes != null) {
            // Attributes are applied in list order after protocolInfo, each on the res property
            // that was just set.
            for (Attribute attribute : attributes) {
                setPropertyAttribure("res", attribute.getName(), attribute.getValue());
            }
        }
    }

    public String getProtocolInfo() {
        return getPropertyAttribureValue("res", "protocolInfo");
    }

    public void setStorageUsed(long storageUsed) {
        // Stored as the decimal text of the number, e.g. 1048576 becomes "1048576".
        setProperty("upnp:storageUsed", Long.toString(storageUsed));
    }

    public void setUPnPGenre(String genre) {
        setProperty("upnp:genre", genre);
    }

    public void setUPnPArtist(String artist) {
        setProperty("upnp:artist", artist);
    }

    public void setUPnPAlbum(String album) {
        setProperty("upnp:album", album);
    }

    public void setCreator(String creator) {
        setProperty("dc:creator", creator);
    }
}
