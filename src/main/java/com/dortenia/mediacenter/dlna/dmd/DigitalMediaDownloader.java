package com.dortenia.mediacenter.dlna.dmd;

import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;

import java.io.File;

/**
 * Downloads media items, or plain URLs, into local files.
 */
public abstract class DigitalMediaDownloader {

    public abstract boolean download(MediaItem mediaItem, File destDirectory);

    public abstract boolean download(MediaItem mediaItem, String destDirectory);

    public abstract boolean download(String resourceURL, File destFile);
}
