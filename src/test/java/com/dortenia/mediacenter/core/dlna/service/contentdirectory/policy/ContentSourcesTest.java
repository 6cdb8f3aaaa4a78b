/*
 * Robolectric tests of a MediaServer's ContentDirectory and of two metadata retrievers, all
 * reading StubMediaStore, which setUp installs before building the server. Policy A scans shared
 * folders on disk and rescans them, and the tests wait on the system update ID to see a scan
 * finish. Policy B lists the library's audio, image and video rows under one container each. Rows
 * come from row(), which inserts through the application's content resolver, and images are real
 * JPEG files so their sizes can be read from them. The directory is stopped after each test.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.MediaMetaRetriever;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileItemDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.dlna.dms.MediaServer;
import com.dortenia.mediacenter.stubs.StubMediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * A ContentDirectory's shared folders and media library, and the metadata
 * retrievers, over StubMediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentSourcesTest {
    /**
     * The song's expected protocolInfo, the same whether it is found by a folder scan or listed
     * from the library.
     */
    private static final String MP3_INFO = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;"
            + "DLNA.ORG_FLAGS=01700000000000000000000000000000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ContentDirectory cd;

    @Before
    public void setUp() throws Exception {
        // Installed before the server is built, so the stub is in place when the ContentDirectory
        // is created.
        StubMediaStore.install();
        cd = new MediaServer(new DLNAContext(RuntimeEnvironment.getApplication()), "t").getContentDirectory();
    }

    @After
    public void tearDown() {
        cd.stop();
    }

    /**
     * Inserts one row of name/value pairs, each value stored as its String.valueOf text, and
     * returns the new row's URI; an odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Uri row(Uri table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /**
     * Adds a song row with no album, and a Jazz genre row under the song's /genres URI.
     */
    private static Uri song(String path, int duration) {
        Uri song = row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", path, "title", "s", "mime_type", "audio/mpeg",
                "_size", 9, "duration", duration, "date_modified", 0, "artist", "A", "_display_name", "s.mp3", "composer", "C");
        row(Uri.parse(song + "/genres"), "name", "Jazz");
        return song;
    }

    /**
     * Writes a real JPEG of that size, so resolution can be read from the file.
     */
    private static File image(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * Titles of the direct children in sorted order, so checks do not depend on child order.
     */
    private static String titles(ContentNode node) {
        TreeSet<String> titles = new TreeSet<String>();
        for (int i = 0; i < node.getNNodes(); i++) {
            titles.add(node.getContentNode(i).getTitle());
        }
        return titles.toString();
    }

    /**
     * Polls for up to 20 seconds, yielding between checks, then asserts once more so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sharedFoldersAreScannedAndRescanned() throws Exception {
        File share = tmp.newFolder("share");
        File photo = image(new File(share, "photo.jpg"), 800, 600);
        File song = new File(share, "music/song.mp3");
        // LOST.DIR and notes.txt are created too, yet the folder below lists only music and
        // photo.jpg.
        assertTrue(song.getParentFile().mkdir() && new File(share, "LOST.DIR").mkdir());
        Files.write(song.toPath(), new byte[9]);
        Files.write(new File(share, "notes.txt").toPath(), new byte[9]);
        // The library row supplies what the 9-byte file cannot: its 205000 ms duration shows up as
        // 00:03:25.000.
        song(song.getAbsolutePath(), 205000);
        CustomDirectoryPolicy policy = (CustomDirectoryPolicy) cd.getContentServicePolicy("A");
        // Short intervals let scans run often enough for await to see them.
        policy.setSystemUpdateInterval(10);
        policy.setContentUpdateInterval(50);
        assertTrue(policy.addShareDirectory(share));
        // A folder that is already shared is refused the second time.
        assertFalse(policy.addShareDirectory(share));
        cd.start();
        // The update ID leaves 0 once the first scan has run.
        await(() -> cd.getSystemUpdateID() > 0);

        ContentNode folder = cd.findContentNodeByID("0").getContentNode(0);
        assertEquals("[music, photo.jpg]", titles(folder));
        // The item is found by the ID that getNextItemID gives for the file's path.
        ContentNode item = cd.findContentNodeByID(cd.getNextItemID(photo.getPath()));
        assertEquals("object.item.imageItem.photo", item.getUPnPClass());
        // res holds the export URL for the item's ID, not the file path.
        assertEquals(cd.getContentExportURL(item.getID()), item.getPropertyValue("res"));
        // 800x600 is past JPEG_SM's 640x480 bound, so the profile is JPEG_MED.
        assertEquals("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00D00000000000000000000000000000",
                item.getPropertyAttribureValue("res", "protocolInfo"));
        assertEquals("800x600", item.getPropertyAttribureValue("res", "resolution"));
        ContentNode track = cd.findContentNodeByID(cd.getNextItemID(song.getPath()));
        assertEquals(MP3_INFO, track.getPropertyAttribureValue("res", "protocolInfo"));
        assertEquals("00:03:25.000", track.getPropertyAttribureValue("res", "duration"));
        assertEquals("9", track.getPropertyAttribureValue("res", "size"));

        // a scan that starts after the change picks it up
        int updateID = cd.getSystemUpdateID();
        Files.write(new File(share, "clip.mp4").toPath(), new byte[9]);
        assertTrue(photo.delete());
        // Waiting for two more updates ensures a whole scan began after both changes.
        await(() -> cd.getSystemUpdateID() > updateID + 1);
        // clip.mp4 is added and photo.jpg is gone.
        assertEquals("[clip.mp4, music]", titles(folder));
        // The unchanged song keeps the same node object across the rescan.
        assertSame(track, cd.findContentNodeByID(cd.getNextItemID(song.getPath())));

        assertEquals(share.getAbsolutePath(), policy.queryShareDirectory().getDirectory(0).getPath());
        // Removing the share by its path empties the stored list and the root.
        assertTrue(policy.deleteShareDirectory(share.getAbsolutePath()));
        assertEquals(0, policy.queryShareDirectory().size());
        assertEquals(0, cd.findContentNodeByID("0").getNNodes());
    }

    @Test
    public void scanStopsWhenAsked() throws Exception {
        // Built alone on the temporary folder, with no ContentDirectory.
        FileItemDirectory directory = new FileItemDirectory("share", tmp.getRoot().getPath());
        tmp.newFile("a.mp3");
        // The stop flag is set before the scan, so the mp3 created above is never listed.
        directory.setNeedStopUpdate(true);
        directory.updateContentList();
        assertEquals(0, directory.getNNodes());
    }

    @Test
    public void mediaLibraryListsTheStoreAndKeepsCountsCurrent() throws Exception {
        // 300x200 is within JPEG_SM, unlike the 800x600 folder photo.
        File photo = image(tmp.newFile("p.jpg"), 300, 200);
        // 2023-11-14 12:00 UTC
        long picture = ContentUris.parseId(row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photo, "title", "p",
                "mime_type", "image/jpeg", "_size", photo.length(), "date_modified", 1699963200));
        long audio = ContentUris.parseId(song("/m/s.mp3", 205000));
        row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/m/v.mp4", "title", "v", "mime_type", "video/mp4",
                "_size", 9, "duration", 0, "date_modified", 0);
        // Switching to policy B before start makes the root list the library categories instead of
        // shared folders.
        assertTrue(cd.setContentServicePolicy("B"));
        cd.start();

        ContentNode root = cd.findContentNodeByID("0");
        assertEquals("[Audio, Image, Video]", titles(root));
        // Category containers have the IDs audio_, image_ and video_, and each item appends its
        // store row id.
        ContentNode item = cd.findContentNodeByID("audio_").getContentNode(0);
        assertEquals("audio_" + audio, item.getID());
        // No album was given, so it reads UNKNOWN; the genre comes from the /genres row.
        assertEquals("s A UNKNOWN C Jazz", item.getTitle() + " " + item.getPropertyValue("upnp:artist") + " "
                + item.getPropertyValue("upnp:album") + " " + item.getPropertyValue("dc:creator") + " "
                + item.getPropertyValue("upnp:genre"));
        assertEquals(cd.getContentExportURL(item.getID()), item.getPropertyValue("res"));
        assertEquals(MP3_INFO, item.getPropertyAttribureValue("res", "protocolInfo"));
        assertEquals("00:03:25.000", item.getPropertyAttribureValue("res", "duration"));
        item = cd.findContentNodeByID("image_" + picture);
        assertEquals("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00D00000000000000000000000000000",
                item.getPropertyAttribureValue("res", "protocolInfo"));
        // date_modified is read as seconds, and dc:date keeps only the day.
        assertEquals("2023-11-14 object.item.imageItem.photo", item.getPropertyValue("dc:date") + " " + item.getUPnPClass());
        item = cd.findContentNodeByID("video_").getContentNode(0);
        // video/mp4 gets no profile, so the fourth field is *, and a 0 duration leaves the
        // duration attribute empty.
        assertEquals("http-get:*:video/mp4:*", item.getPropertyAttribureValue("res", "protocolInfo"));
        assertEquals("", item.getPropertyAttribureValue("res", "duration"));
        // a search of the root finds the folders and the items in them
        Action search = cd.getService().getAction("Search");
        search.setArgumentValue("ContainerID", "0");
        assertTrue(cd.actionControlReceived(null, search));
        // 6 = three category containers plus one item in each.
        assertEquals("6", search.getArgumentValue("TotalMatches"));

        ContentNode videos = root.findContentNodeByID("video_");
        row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/m/w.mp4", "title", "w", "mime_type", "video/mp4");
        // The new row is not yet counted; childCount follows only after the main looper has run
        // its posted work.
        assertEquals("1", videos.getAttributeValue("childCount"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("2", videos.getAttributeValue("childCount"));
    }

    @Test
    public void metaRetrieversReadTheStoreAndThePlatform() throws Exception {
        File photo = image(tmp.newFile("p.jpg"), 20, 10);
        song("/m/s.mp3", 205000);
        row(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/m/v.mp4", "duration", 0, "title", "v", "artist", "A",
                "album", "B", "_display_name", "v.mp4", "mime_type", "video/mp4");
        // The store row has duration 0; this 7000 is registered with the platform retriever's
        // shadow.
        ShadowMediaMetadataRetriever.addMetadata("/m/v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");

        MediaStoreMetaRetriever store = new MediaStoreMetaRetriever(RuntimeEnvironment.getApplication());
        assertEquals("205000", store.extractMetadata("/m/s.mp3", MediaMetaRetriever.KEY_AUDIO_DURATION));
        // The store retriever reports 7000 despite the row's 0, so it takes the platform's value
        // here.
        assertEquals("7000", store.extractMetadata(new File("/m/v.mp4"), MediaMetaRetriever.KEY_VIDEO_DURATION));
        // No image row was inserted in this test, so 20x10 must come from the file.
        assertEquals("20x10", store.extractMetadata(photo, MediaMetaRetriever.KEY_IMAGE_RESOLUTION));
        assertNull(store.extractMetadata("/m/s.mp3", 9));
        List<String> meta = new ArrayList<String>();
        for (Attribute attribute : store.extractAudioMetadata(new File("/m/s.mp3"))) {
            meta.add(attribute.getName() + "=" + attribute.getValue());
        }
        for (Attribute attribute : store.extractVideoMetadata(new File("/m/v.mp4"))) {
            meta.add(attribute.getName() + "=" + attribute.getValue());
        }
        // Audio attributes come first, then video, each in a fixed key order; the song's missing
        // album is null here, while the library listing showed UNKNOWN.
        assertEquals("[duration=205000, title=s, artist=A, album=null, _display_name=s.mp3, mime_type=audio/mpeg, "
                + "composer=C, genre=Jazz, duration=7000, title=v, artist=A, album=B, _display_name=v.mp4, "
                + "mime_type=video/mp4]", meta.toString());

        AndroidMediaMetaRetriever platform = new AndroidMediaMetaRetriever();
        // The platform retriever reads the same shadow value.
        assertEquals("7000", platform.extractMetadata("/m/v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION));
        platform.release();
    }
}
