package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;

/**
 * Reads metadata of local media files for the items of shared directories.
 */
public abstract class MediaMetaRetriever {
    /**
     * extractMetadata keys: image resolution ("640x480"), audio and video duration (ms).
     */
    public static final int KEY_IMAGE_RESOLUTION = 30;

    public static final int KEY_AUDIO_DURATION = 40;

    public static final int KEY_VIDEO_DURATION = 50;

    public abstract byte[] captureFrame(String path);

    public abstract AttributeList extractAudioMetadata(File f);

    public abstract String extractMetadata(File f, int key);

    public abstract String extractMetadata(String path, int key);

    public abstract AttributeList extractVideoMetadata(File f);

    public abstract void release();
}
