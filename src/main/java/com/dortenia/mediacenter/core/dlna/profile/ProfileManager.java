package com.dortenia.mediacenter.core.dlna.profile;

/**
 * The DLNA media format profiles (DLNA.ORG_PN) this server knows.
 */
public class ProfileManager {

    /**
     * Profile ID, MIME type, and the largest resolution a parser may give the profile: "" for
     * any, null when parsing never chooses it. Parsers take the first profile of a MIME type
     * that fits, so smaller limits come first.
     */
    static final String[][] PROFILES = {
            { "JPEG_SM", "image/jpeg", "640x480" },
            { "JPEG_MED", "image/jpeg", "1024x768" },
            { "JPEG_LRG", "image/jpeg", "4096x4096" },
            { "JPEG_TN", "image/jpeg", null },
            { "PNG_LRG", "image/png", "4096x4096" },
            { "PNG_TN", "image/png", null },
            { "GIF_LRG", "image/gif", null },
            { "MP3", "audio/mpeg", "" },
            { "AAC_ISO_320", "audio/mp4", null },
            { "WMABASE", "audio/x-ms-wma", null },
            { "WMAFULL", "audio/x-ms-wma", null },
            { "MPEG1", "video/mpeg", null },
            { "MPEG_PS_PAL", "video/mpeg", null },
            { "MPEG_PS_NTSC", "video/mpeg", null },
            { "AVC_MP4_BL_CIF15_AAC_520", "video/mp4", null },
            { "WMVMED_BASE", "video/x-ms-wmv", null } };

    /**
     * The MIME type of a known profile ID, e.g. "image/jpeg" for "JPEG_SM"; null for others.
     */
    public static String getProfilesMimeTypeByPn(String pn) {
        for (String[] profile : PROFILES) {
            if (profile[0].equals(pn)) {
                return profile[1];
            }
        }
        return null;
    }
}
