package com.dortenia.mediacenter.core.dlna.enumeration;

/**
 * The three media kinds, tied to their UPnP class and MIME type families.
 */
public enum MediaClassType {
    IMAGE("object.item.imageItem", "object.item.imageItem.photo", "image/", "image/jpeg"),
    AUDIO("object.item.audioItem", "object.item.audioItem.musicTrack", "audio/", "audio/mpeg"),
    VIDEO("object.item.videoItem", "object.item.videoItem", "video/", "video/mp4");

    private final String classPrefix;

    private final String defaultObjectClass;

    private final String mimePrefix;

    private final String defaultMime;

    MediaClassType(String classPrefix, String defaultObjectClass, String mimePrefix, String defaultMime) {
        this.classPrefix = classPrefix;
        this.defaultObjectClass = defaultObjectClass;
        this.mimePrefix = mimePrefix;
        this.defaultMime = defaultMime;
    }

    public String getDefaultObjectClass() {
        return defaultObjectClass;
    }

    /**
     * The default UPnP class for the MIME type's kind, e.g. "object.item.audioItem.musicTrack"
     * for "audio/mpeg"; null for other types.
     */
    public static String getDefaultObjectClass(String mime) {
        MediaClassType type = getMediaClassTypeByMime(mime);
        return type == null ? null : type.defaultObjectClass;
    }

    /**
     * The default MIME type for a UPnP class, e.g. "image/jpeg" for "object.item.imageItem.photo";
     * null for other classes.
     */
    public static String getDefaultMime(String upnpClass) {
        MediaClassType type = getMediaClassTypeByClass(upnpClass);
        return type == null ? null : type.defaultMime;
    }

    /**
     * The kind whose class the UPnP class is or derives from; null for others, such as
     * containers.
     */
    public static MediaClassType getMediaClassTypeByClass(String upnpClass) {
        for (MediaClassType type : values()) {
            if (upnpClass != null && upnpClass.startsWith(type.classPrefix)) {
                return type;
            }
        }
        return null;
    }

    public static MediaClassType getMediaClassTypeByMime(String mime) {
        for (MediaClassType type : values()) {
            if (mime != null && mime.startsWith(type.mimePrefix)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isImageType(String mime) {
        return getMediaClassTypeByMime(mime) == IMAGE;
    }
}
