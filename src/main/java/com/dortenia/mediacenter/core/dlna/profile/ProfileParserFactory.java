package com.dortenia.mediacenter.core.dlna.profile;

/**
 * Creates the profile parser for a MIME type.
 */
public class ProfileParserFactory {

    public static ProfileParserContext createParserContext(String mime) {
        return new ProfileParserContext(mime);
    }
}
