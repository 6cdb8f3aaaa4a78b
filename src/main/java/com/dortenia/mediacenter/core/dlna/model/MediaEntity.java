package com.dortenia.mediacenter.core.dlna.model;

import android.database.Cursor;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.util.DateUtils;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.util.Date;
import java.util.Locale;

/**
 * One media store row (the columns of MediaStorePolicy's projections, read by name) as the
 * metadata of a media library item.
 */
public abstract class MediaEntity {

    private String id;

    private String data;

    private String title;

    private String mimeType;

    private long size;

    private long dateModified;

    /**
     * Play time in milliseconds; 0 when unknown or not a timed medium.
     */
    protected long duration;

    /**
     * Fills this entity from the cursor's current row and returns it.
     */
    public MediaEntity convert(Cursor cursor) {
        id = getString(cursor, MediaStore.MediaColumns._ID);
        data = getString(cursor, MediaStore.MediaColumns.DATA);
        title = getString(cursor, MediaStore.MediaColumns.TITLE);
        mimeType = getString(cursor, MediaStore.MediaColumns.MIME_TYPE);
        size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
        return this;
    }

    /**
     * A new empty entity of the same kind.
     */
    public abstract MediaEntity createEntity();

    /**
     * The upnp:class of the item.
     */
    public abstract String getMediaClass();

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    /**
     * A res@duration value, H:MM:SS.mmm, e.g. "00:03:25.000" for 205000.
     */
    public static String formatDuration(long millis) {
        return DateUtils.timeToHHMMSS(millis) + String.format(Locale.US, ".%03d", millis % 1000);
    }

    public String getId() {
        return id;
    }

    public String getData() {
        return data;
    }

    /**
     * "" when the row has no title.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getSize() {
        return size;
    }

    /**
     * The dc:date of the item, e.g. "2024-05-01" (the store keeps seconds since the epoch).
     */
    public String getDateModified() {
        return DateUtils.formatISO8601YYYYMMDD(new Date(dateModified * 1000));
    }

    public String getArtist() {
        return null;
    }

    public String getAlbum() {
        return null;
    }

    public String getComposer() {
        return null;
    }

    /**
     * The res attributes: size, and duration when known.
     */
    public AttributeList getAttributeList() {
        AttributeList attributes = new AttributeList();
        attributes.add(new Attribute("size", Long.toString(size)));
        if (duration > 0) {
            attributes.add(new Attribute("duration", formatDuration(duration)));
        }
        return attributes;
    }
}
