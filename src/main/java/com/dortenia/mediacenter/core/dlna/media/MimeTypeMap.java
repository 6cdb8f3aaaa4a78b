/*
 * Holds two lookup tables, extension to MIME type and MIME type to extension, filled once by the
 * private constructor and shared through one static instance. Extension lookups lower-case their
 * input with the root locale, so "JPG" finds "image/jpeg". MIME lookups must match the exact
 * string. hasExtension is just a non-null test on the extension lookup.
 */
package com.dortenia.mediacenter.core.dlna.media;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps file extensions (without the dot, in any case) to MIME types and back, for the common
 * image, audio, video and playlist formats.
 */
public class MimeTypeMap {
    /**
     * Built at class load, so both maps are full before any caller can reach the instance; the
     * maps are only written by load, which only the constructor calls.
     */
    private static final MimeTypeMap SINGLETON = new MimeTypeMap();

    /**
     * Every key is lower case and has no leading dot, so ".mp3" gives null even though "MP3" finds
     * "audio/mpeg".
     */
    private final Map<String, String> extensionToMime = new HashMap<String, String>();

    private final Map<String, String> mimeToExtension = new HashMap<String, String>();

    private MimeTypeMap() {
        load("image/jpeg", "jpg", "jpeg", "jpe");
        load("image/png", "png");
        load("image/gif", "gif");
        load("image/bmp", "bmp");
        load("image/webp", "webp");
        load("audio/mpeg", "mp3");
        load("audio/mp4", "m4a");
        load("audio/aac", "aac");
        load("audio/x-wav", "wav");
        load("audio/x-ms-wma", "wma");
        load("audio/ogg", "ogg");
        load("audio/flac", "flac");
        load("audio/amr", "amr");
        load("audio/midi", "mid", "midi");
        load("video/mp4", "mp4", "m4v");
        load("video/3gpp", "3gp");
        load("video/x-msvideo", "avi");
        load("video/x-ms-wmv", "wmv");
        load("video/x-matroska", "mkv");
        load("video/mpeg", "mpg", "mpeg");
        load("video/quicktime", "mov");
        load("video/x-flv", "flv");
        load("video/mp2t", "ts");
        load("video/webm", "webm");
        load("audio/x-mpegurl", "m3u");
        load("application/vnd.apple.mpegurl", "m3u8");
        load("audio/x-scpls", "pls");
    }

    public static MimeTypeMap getSingleton() {
        return SINGLETON;
    }

    /**
     * The first extension is the one getExtensionFromMimeType gives.
     */
    private void load(String mimeType, String... extensions) {
        // Only the first extension goes into the reverse map, so "image/jpeg" gives back "jpg",
        // never "jpeg" or "jpe". Every listed extension still maps forward to the MIME type.
        mimeToExtension.put(mimeType, extensions[0]);
        for (String extension : extensions) {
            extensionToMime.put(extension, mimeType);
        }
    }

    public String getExtensionFromMimeType(String mimeType) {
        return mimeToExtension.get(mimeType);
    }

    public String getMimeTypeFromExtension(String extension) {
        // A null extension gives null instead of failing in toLowerCase; an unknown extension also
        // gives null.
        return extension == null ? null : extensionToMime.get(extension.toLowerCase(Locale.ROOT));
    }

    public boolean hasExtension(String extension) {
        return getMimeTypeFromExtension(extension) != null;
    }
}
