package com.dortenia.mediacenter.core.dlna.profile;

import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

/**
 * Chooses the DLNA profile of a resource of one MIME type from its res attributes.
 */
public class ProfileParserContext {

    private String mime;

    ProfileParserContext(String mime) {
        this.mime = mime;
    }

    /**
     * The first profile of the MIME type whose resolution limit fits the "resolution" attribute
     * ("WxH"), e.g. JPEG_MED for a 800x600 JPEG; null when none fits or the resolution a limit
     * needs is missing.
     */
    public String parseProfileID(AttributeList attributes) {
        Attribute resolution = attributes.getAttribute("resolution");
        int[] size = resolution == null ? null : parseResolution(resolution.getValue());
        for (String[] profile : ProfileManager.PROFILES) {
            if (!profile[1].equals(mime) || profile[2] == null) {
                continue;
            }
            if (profile[2].length() == 0) {
                return profile[0];
            }
            int[] limit = parseResolution(profile[2]);
            if (size != null && size[0] <= limit[0] && size[1] <= limit[1]) {
                return profile[0];
            }
        }
        return null;
    }

    private static int[] parseResolution(String resolution) {
        if (resolution == null) {
            return null;
        }
        String[] fields = resolution.split("x");
        try {
            return new int[] { Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()) };
        } catch (RuntimeException e) {
            return null;
        }
    }
}
