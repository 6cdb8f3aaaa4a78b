package com.dortenia.mediacenter.core.dlna.service.contentdirectory.format;

/**
 * Tells the media kind of a media library object ID, "<kind>_<row id>", e.g. "audio_42", or
 * "image_" for the whole image folder.
 */
public class MediaFormat {

    public static boolean isImage(String id) {
        return isKind(id, "image");
    }

    public static boolean isAudio(String id) {
        return isKind(id, "audio");
    }

    public static boolean isVideo(String id) {
        return isKind(id, "video");
    }

    private static boolean isKind(String id, String kind) {
        return id != null && id.startsWith(kind + "_");
    }
}
