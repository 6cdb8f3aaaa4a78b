/*
 * Holds settings that can be changed: the upload save path, taken from LocalStorageProvider when
 * the object is constructed, and the titles of the media server's image, audio and video folders,
 * which start as "Image", "Audio" and "Video". The getters and setters read and replace them
 * directly.
 */
package com.dortenia.mediacenter.core.dlna;

import android.content.Context;

import com.dortenia.mediacenter.core.util.LocalStorageProvider;

/**
 * Where uploaded files are saved, and the titles of the media server's image, audio and video
 * folders.
 */
public class LocalResourceConfiguration {
    private String uploadSavePath;

    private String imageFolderName = "Image";

    private String audioFolderName = "Audio";

    private String videoFolderName = "Video";

    public LocalResourceConfiguration(Context context) {
        // The path is computed once, so later storage changes only take effect through
        // setUploadSavePath.
        this.uploadSavePath = LocalStorageProvider.getUploadLocalPath(context);
    }

    public String getUploadSavePath() {
        return uploadSavePath;
    }

    public void setUploadSavePath(String uploadSavePath) {
        this.uploadSavePath = uploadSavePath;
    }

    public String getImageFolderName() {
        return imageFolderName;
    }

    public void setImageFolderName(String imageFolderName) {
        this.imageFolderName = imageFolderName;
    }

    public String getAudioFolderName() {
        return audioFolderName;
    }

    public void setAudioFolderName(String audioFolderName) {
        this.audioFolderName = audioFolderName;
    }

    public String getVideoFolderName() {
        return videoFolderName;
    }

    public void setVideoFolderName(String videoFolderName) {
        this.videoFolderName = videoFolderName;
    }
}
