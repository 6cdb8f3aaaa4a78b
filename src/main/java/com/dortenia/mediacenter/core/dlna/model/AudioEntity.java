/*
 * Extends the shared media row with audio fields. convert first reads the common columns through
 * the superclass, then the duration and the artist, album and composer text columns. The three
 * getters return those values in place of the base class's nulls.
 */
package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;

/**
 * A media store audio row, with its artist, album and composer.
 */
public class AudioEntity extends MediaEntity {

    private String artist;

    private String album;

    private String composer;

    @Override
    public MediaEntity convert(Cursor cursor) {
        super.convert(cursor);
        // Fills the inherited duration field, so getAttributeList adds a duration attribute
        // whenever it is above zero.
        duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        artist = getString(cursor, MediaStore.Audio.Media.ARTIST);
        album = getString(cursor, MediaStore.Audio.Media.ALBUM);
        composer = getString(cursor, MediaStore.Audio.Media.COMPOSER);
        return this;
    }

    @Override
    public MediaEntity createEntity() {
        // A fresh, empty AudioEntity; it holds no data until convert fills it.
        return new AudioEntity();
    }

    @Override
    public String getMediaClass() {
        return MediaClassType.AUDIO.getDefaultObjectClass();
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getAlbum() {
        return album;
    }

    @Override
    public String getComposer() {
        return composer;
    }
}
