package com.dortenia.mediacenter.core.dlna.service.contentdirectory.format;

import com.dortenia.mediacenter.core.util.MonitorFileUtil;

/**
 * File name helpers for media formats.
 */
public class Header {

    /**
     * The extension of a file name, e.g. "mp3" for "song.mp3"; null when it has none.
     */
    public static String getSuffix(String name) {
        return MonitorFileUtil.getSuffix(name);
    }
}
