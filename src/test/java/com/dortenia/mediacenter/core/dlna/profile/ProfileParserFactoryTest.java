/*
 * Checks the profile name chosen from MIME type and resolution, and ProfileManager's lookup of a
 * profile's MIME type.
 */
package com.dortenia.mediacenter.core.dlna.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import org.junit.Test;

public class ProfileParserFactoryTest {
    /**
     * Adds resolution only when given, so null tests a missing attribute.
     */
    private static String parse(String mime, String resolution) {
        AttributeList attributes = new AttributeList();
        if (resolution != null) {
            attributes.add(new Attribute("resolution", resolution));
        }
        return ProfileParserFactory.createParserContext(mime).parseProfileID(attributes);
    }

    @Test
    public void profilesFollowMimeAndResolution() {
        // Bounds are inclusive: 640x480 is SM, 641 wide is MED, 1024x768 stays MED, 1024x769 is
        // LRG, and 4097 wide gets none.
        assertEquals("JPEG_SM", parse("image/jpeg", "640x480"));
        assertEquals("JPEG_MED", parse("image/jpeg", "641x480"));
        assertEquals("JPEG_MED", parse("image/jpeg", "1024x768"));
        assertEquals("JPEG_LRG", parse("image/jpeg", "1024x769"));
        assertNull(parse("image/jpeg", "4097x10"));
        assertNull(parse("image/jpeg", null));
        assertEquals("PNG_LRG", parse("image/png", "800x600"));
        assertEquals("MP3", parse("audio/mpeg", null));
        // video/mp4 gets no profile here.
        assertNull(parse("video/mp4", "320x240"));
        assertEquals("image/jpeg", ProfileManager.getProfilesMimeTypeByPn("JPEG_TN"));
        assertNull(ProfileManager.getProfilesMimeTypeByPn("JPEG_XL"));
    }
}
