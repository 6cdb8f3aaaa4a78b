/*
 * A video row. convert reads the shared columns through the superclass, then the video duration in
 * milliseconds into the inherited field, which lets getAttributeList write a res duration.
 */
package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;

/**
 * A media store video row.
 */
public class VideoEntity extends MediaEntity {

    @Override
    public MediaEntity convert(Cursor cursor) {
        super.convert(cursor);
        duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        return this;
    }

    @Override
    public MediaEntity createEntity() {
        return new VideoEntity();
    }

    @Override
    public String getMediaClass() {
        return MediaClassType.VIDEO.getDefaultObjectClass();
    }
}
