/*
 * Answers metadata lookups for local media files mainly from the Android MediaStore, matching rows
 * by comparing the _data column with the file path. Audio and video durations come from the
 * store's duration column. When no row matches, or the value is zero or less, the platform
 * MediaMetadataRetriever is opened by reflection on the file itself. Image resolution is delegated
 * to BitmapDecodeUtil. The whole-file audio and video lookups return AttributeLists, and audio
 * adds a genre through a second query. Exceptions are swallowed, so a failed lookup yields null or
 * a partial or empty list.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.dortenia.mediacenter.common.util.Assert;
import com.dortenia.mediacenter.common.util.ReflectionUtils;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.MediaMetaRetriever;
import com.dortenia.mediacenter.core.util.BitmapDecodeUtil;
import com.dortenia.mediacenter.core.util.SystemInfoUtils;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;

public class MediaStoreMetaRetriever extends MediaMetaRetriever {
    private static final int DEFAULT_FLAGS = 0;

    /**
     * A single-column projection, so cursor.getInt(0) in the duration helpers reads duration.
     */
    private static final String[] durationProjection = new String[] { "duration" };

    /**
     * duration must stay first, because extractVideoMetadata reads it by position 0 and the other
     * columns by name.
     */
    public static final String[] VIDEO_PROJECTION = { "duration", "title",
            "artist", "album", "_display_name", "mime_type" };

    /**
     * duration is read by position 0, as for video. _id is included for the genre lookup that
     * follows the other columns.
     */
    public static final String[] AUDIO_PROJECTION = { "duration", "title",
            "artist", "album", "_display_name", "mime_type",
            "composer", "_id" };

    private Context context;

    /**
     * Supplies the ContentResolver for every store query.
     */
    public MediaStoreMetaRetriever(Context context) {
        this.context = context;
    }

    /**
     * Queries the genres sub-path of the given audio item and returns the first genre name. No
     * row, a failed query or a null cursor all give null, because the exception is caught.
     */
    private String queryGenreName(int mediaAudioId) {
        Cursor cursor = null;
        try {
            Uri uri = Uri
                    .parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"
                            + mediaAudioId + "/genres");
            String[] projection = { "name" };
            cursor = context.getContentResolver().query(uri, projection, null,
                    null, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("name");
                return cursor.getString(index);
            }
        } catch (Exception e) {
            //ignore 
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private String getImageResolution(String localFilePath) {
        return BitmapDecodeUtil.getImageResolution(localFilePath);
    }
    
    /**
     * A positive stored value is returned as text, so 215000 gives "215000". A zero or negative
     * value, or no matching row, falls back to reading the file through getDuration. An exception
     * gives null.
     */
    private String getAudioDuration(String localPath) {
        
        Cursor cursor = null;
        try {
            String selection = "_data= ?";
            cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            durationProjection, selection, new String[] { localPath },
                            null);
            if (cursor.moveToFirst()) {
                int duration = cursor.getInt(0);
                if (duration > 0) {
                    return duration + "";
                }
                return getDuration(localPath);
            }
            return getDuration(localPath);
        } catch (Exception e) {
            //ignore 
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
    
    /**
     * Same steps as getAudioDuration, against the video table.
     */
    private String getVideoDuration(String localPath) {
        Cursor cursor = null;
        try {
            String selection = "_data = ?";
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    durationProjection, selection, new String[] { localPath }, null);
            if (cursor.moveToFirst()) {
                int duration = cursor.getInt(0);
                if(duration > 0){
                    return duration + "";
                }
                return getDuration(localPath);
            }
            return getDuration(localPath);
        } catch (Exception e) {
            //ignore 
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 使用MediaMetadataRetriever获取时长
     */
    public static String getDuration(String path) {
        if (path == null) {
            return null;
        }
        Object retriever = null;
        try {
            retriever = Class.forName("android.media.MediaMetadataRetriever").newInstance();
            if (!SystemInfoUtils.isAndroid4Plus()) {
                ReflectionUtils.invokeMethod(retriever, "setMode",
                        new Class[] { Integer.TYPE }, new Object[] { Integer.valueOf(1) });
            }
            ReflectionUtils.invokeMethod(retriever, "setDataSource",
                    new Class[] { String.class }, new Object[] { path });
            return (String) ReflectionUtils.invokeMethod(retriever,
                    "extractMetadata", new Class[] { Integer.TYPE }, new Object[] { Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION) });
        } catch (Exception e) {
            //ignore
        } finally {
            // Each call creates its own retriever and releases it here whether or not extraction
            // succeeded, so no state is kept between calls.
            if (retriever != null) {
                ReflectionUtils.invokeMethod(retriever, "release");
            }
        }
        return null;
    }

    @Override
    public byte[] captureFrame(String path) {
        throw new UnsupportedOperationException(
                "It doesn't support captureFrame. ");
    }

    @Override
    public AttributeList extractAudioMetadata(File f) {
        // The list stays empty when no row matches or the query fails. A failure partway through
        // returns the attributes added so far.
        AttributeList metaList = new AttributeList();

        String audioPath = f.getAbsolutePath();
        Cursor cursor = null;
        try {
            String selection = "_data= ?";
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    AUDIO_PROJECTION, selection, new String[] { audioPath }, null);
            if (cursor.moveToFirst()) {
                int index = -1;
                // A value of zero or less falls back to the file's own duration via getDuration,
                // and that text is parsed to an int.
                int duration = cursor.getInt(0);
                if (duration <= 0) {
                    String durationText = getDuration(audioPath);
                    duration = StringUtils.parseInt(durationText, 0);
                }

                metaList.add(new Attribute("duration", "" + duration));

                index = cursor.getColumnIndex("title");
                // cursor.getString returns null for an empty column, so an attribute value may be
                // null.
                String title = cursor.getString(index);
                metaList.add(new Attribute("title", title));

                index = cursor.getColumnIndex("artist");
                String artist = cursor.getString(index);
                metaList.add(new Attribute("artist", artist));

                index = cursor.getColumnIndex("album");
                String album = cursor.getString(index);
                metaList.add(new Attribute("album", album));

                index = cursor.getColumnIndex("_display_name");
                String mediaName = cursor.getString(index);
                metaList.add(new Attribute("_display_name", mediaName));

                index = cursor.getColumnIndex("mime_type");
                String mimeType = cursor.getString(index);
                metaList.add(new Attribute("mime_type", mimeType));

                index = cursor.getColumnIndex("composer");
                String composer = cursor.getString(index);
                metaList.add(new Attribute("composer", composer));

                index = cursor.getColumnIndex("_id");
                // _id links the row to its genres. Only the first genre is recorded.
                int mediaAudioId = cursor.getInt(index);

                String genre = queryGenreName(mediaAudioId);
                metaList.add(new Attribute("genre", genre));

            }
        } catch (Exception e) {
            //ignore 
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metaList;
    }

    @Override
    public String extractMetadata(File f, int key) {
        // Uses the absolute path, the same form that the other lookups compare against _data.
        String path = f.getAbsolutePath();
        return extractMetadata(path, key);
    }

    @Override
    public String extractMetadata(String path, int key) {
        Assert.notNull(path, "path can not be null. ");

        // Only the audio duration, image resolution and video duration keys are known. Any other
        // key returns null.
        switch (key) {
        case KEY_AUDIO_DURATION:
            return getAudioDuration(path);
        case KEY_IMAGE_RESOLUTION:
            return getImageResolution(path);
        case KEY_VIDEO_DURATION:
            return getVideoDuration(path);
        default:
            return null;
        }
    }

    @Override
    public AttributeList extractVideoMetadata(File f) {
        // Same steps as extractAudioMetadata, without composer and genre. An unmatched file gives
        // an empty list.
        AttributeList metaList = new AttributeList();
        String path = f.getAbsolutePath();
        Cursor cursor = null;
        try {
            String selection = "_data = ?";
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION, selection, new String[] { path }, null);
            if (cursor.moveToFirst()) {
                int duration = cursor.getInt(0);
                if (duration <= 0) {
                    String durationText = getDuration(path);
                    duration = StringUtils.parseInt(durationText, 0);
                }

                metaList.add(new Attribute("duration", "" + duration));

                int index = cursor.getColumnIndex("title");
                String title = cursor.getString(index);
                metaList.add(new Attribute("title", title));

                index = cursor.getColumnIndex("artist");
                String artist = cursor.getString(index);
                metaList.add(new Attribute("artist", artist));

                index = cursor.getColumnIndex("album");
                String album = cursor.getString(index);
                metaList.add(new Attribute("album", album));

                index = cursor.getColumnIndex("_display_name");
                String mediaName = cursor.getString(index);
                metaList.add(new Attribute("_display_name", mediaName));

                index = cursor.getColumnIndex("mime_type");
                String mimeType = cursor.getString(index);
                metaList.add(new Attribute("mime_type", mimeType));

            }
        } catch (Exception e) {
            //ignore 
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metaList;
    }

    /**
     * Nothing is held between calls: cursors are closed after each query, and getDuration releases
     * its own retriever.
     */
    @Override
    public void release() {
        
    }

}
