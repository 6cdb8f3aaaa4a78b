/*
 * Runs a MediaServer that shares a temporary folder of three small files, finds it with the
 * project's DigitalMediaPlayerImpl over loopback, and drives its ContentDirectory through browse,
 * search and SOAP actions. A local HttpServer stands in for a remote peer: /src serves DATA in two
 * halves and /dest queues each posted body into exported, and the shared hold latch lets a test
 * freeze either handler partway. setUp must finish discovery, subscription and the first folder
 * scan before any test runs, because the tests need the shared folder's ID and wait on events that
 * only arrive once subscribed. Finished transfers from DigitalMediaTransferImpl report their
 * success flag into transfers, and eventing notifications reach events as name=value strings.
 */
package com.dortenia.mediacenter.dlna.dms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.CustomDirectoryPolicy;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.dlna.dmd.impl.DigitalMediaDownloaderImpl;
import com.dortenia.mediacenter.dlna.dmp.impl.DigitalMediaPlayerImpl;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.dmp.model.RootIdentity;
import com.dortenia.mediacenter.dlna.dmt.ITransferListener;
import com.dortenia.mediacenter.dlna.dmt.impl.DigitalMediaTransferImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.model.DeviceEntityUtils;
import com.dortenia.mediacenter.dlna.model.DeviceItem;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A MediaServer sharing a folder, found and used by the project's own player, transfer queue and
 * downloader on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    /**
     * The versioned ContentDirectory service type used for every lookup and action call in this
     * class.
     */
    private static final String CD = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * One static buffer for all tests; setUp refills it, and every file written or served is a
     * prefix of it, so content checks compare against slices such as the first 300 bytes.
     */
    private static final byte[] DATA = new byte[100000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every notification the player receives, as name=value; tests clear it before waiting for a
     * particular one.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private final BlockingQueue<Boolean> transfers = new LinkedBlockingQueue<Boolean>();
    private final BlockingQueue<byte[]> exported = new LinkedBlockingQueue<byte[]>();
    /**
     * Starts open (count 0), so the /src and /dest handlers run straight through; a test swaps in
     * a latch of 1 to hold a transfer partway and counts it down to release it.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private File share;
    private File upload;
    private MediaServer server;
    private DigitalMediaPlayerImpl player;
    private DigitalMediaTransferImpl dmt;
    private HttpServer web;
    private String base;
    private Device device;
    /**
     * ID of the only container under the root, the shared folder, taken from the first root
     * browse.
     */
    private String folder;

    @Before
    public void setUp() throws Exception {
        // All 7s except byte 1, so data that starts at the wrong offset, as after a wrong Range,
        // no longer matches.
        Arrays.fill(DATA, (byte) 7);
        DATA[1] = 1;
        share = tmp.newFolder("share");
        upload = tmp.newFolder("upload");
        // title order a, b, c; date order b, c, a; class order b (audio), a (image), c (video)
        write("a.jpg", 300, 2021);
        write("b.mp3", 400, 2019);
        write("c.mp4", 500, 2020);
        // Port 0 lets the system choose a free port, which is read back when base is built.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a handler blocked on hold wait without stalling other requests,
        // which the default single dispatcher thread would do.
        web.setExecutor(Executors.newCachedThreadPool());
        web.createContext("/src", ex -> {
            // The full length is announced up front but only the first half is sent until hold
            // opens, so an import can be caught IN_PROGRESS and stopped midway.
            ex.sendResponseHeaders(200, DATA.length);
            OutputStream out = ex.getResponseBody();
            out.write(DATA, 0, DATA.length / 2);
            out.flush();
            try {
                // The 20-second cap keeps a latch left closed from holding the handler forever.
                hold.await(20, TimeUnit.SECONDS);
                out.write(DATA, DATA.length / 2, DATA.length / 2);
            } catch (Exception e) {
                // the client may close first
            }
            ex.close();
        });
        web.createContext("/dest", ex -> {
            try {
                // Waits before reading the body, so while hold is closed the sender blocks partway
                // through its upload.
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // read at once
            }
            exported.add(ex.getRequestBody().readAllBytes());
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();

        DLNAContext context = new DLNAContext(RuntimeEnvironment.getApplication());
        // CreateObject and uploads write under the temporary upload folder, so tests can check the
        // created files by name.
        context.getLocalResourceConfiguration().setUploadSavePath(upload.getPath());
        dmt = new DigitalMediaTransferImpl(context);
        // Only onStop matters here: each finished transfer queues its success flag, and onStart
        // accepts every transfer even over an existing file.
        dmt.setTransferListener(new ITransferListener() {
            public boolean onStart(TransferItem item, boolean exists) {
                return true;
            }

            public void onUpdate(TransferItem item) {
            }

            public void onStop(TransferItem item, boolean isSuccessed) {
                transfers.add(isSuccessed);
            }
        });
        dmt.start();
        server = new MediaServer(context, "Test Server");
        // Policy "A" is cast to CustomDirectoryPolicy to add the shared folder; unless this
        // succeeds the server has no content to browse.
        CustomDirectoryPolicy policy = (CustomDirectoryPolicy) server.getContentDirectory().getContentServicePolicy("A");
        assertTrue(policy.addShareDirectory(share));
        player = new DigitalMediaPlayerImpl(context);
        // UDNs of devices the player finds, read by the discovery loop below.
        final BlockingQueue<String> added = new LinkedBlockingQueue<String>();
        player.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device device) {
                added.add(device.getUDN());
            }

            public void deviceRemoved(Device device) {
            }
        });
        // Every eventing notification from subscribed services is queued as name=value.
        player.addEventListener((uuid, seq, name, value) -> events.add(name + "=" + value));
        assertTrue(player.start());
        assertTrue(server.start());
        // After both have started, search() asks for devices, and each match reaches deviceAdded.
        player.search();
        String udn;
        // Skips other devices until this server's UDN appears; a 20-second poll timeout returns
        // null and also ends the loop.
        while ((udn = added.poll(20, TimeUnit.SECONDS)) != null && !udn.equals(server.getUDN())) {
        }
        device = player.getDevice(server.getUDN());
        // Subscribing is what makes SystemUpdateID and later TransferIDs changes arrive in events.
        player.subscribe(device.getService(CD), 300);
        // the first scan of the shared folder bumps SystemUpdateID
        String event;
        // The pattern needs a non-zero first digit, so a value of 0 is skipped and the loop ends
        // once the scan has raised the ID; a 20-second silence leaves event null and fails the
        // assert below.
        while ((event = events.poll(20, TimeUnit.SECONDS)) != null && !event.matches("SystemUpdateID=[1-9].*")) {
        }
        assertTrue(event != null);
        BrowseResponse root = await(cb -> player.browseRootChildren(device, cb));
        // The root holds exactly one container, the shared folder.
        assertEquals(1, root.getTotalMatches());
        folder = root.getResult().getContentNode(0).getID();
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop();
        player.stop();
        player.removeAllDevice();
        dmt.stop();
        web.stop(0);
    }

    private void write(String name, int size, int year) throws Exception {
        File file = new File(share, name);
        Files.write(file.toPath(), Arrays.copyOf(DATA, size));
        // 365L makes the product a long, since in int milliseconds overflow after about 24 days;
        // the years ignore leap days, but the three timestamps keep the order 2019 < 2020 < 2021,
        // which is all the date sorts check.
        assertTrue(file.setLastModified((year - 1970) * 365L * 24 * 3600 * 1000));
    }

    /**
     * Turns a callback API into a blocking call: the response is wrapped in a one-element list
     * because LinkedBlockingQueue refuses null, so a null response still arrives, and the request
     * code is dropped. A 20-second timeout makes poll return null and get(0) throw
     * NullPointerException.
     */
    private <T> T await(Consumer<AsyncTaskCallback<T>> call) throws InterruptedException {
        final BlockingQueue<List<T>> answer = new LinkedBlockingQueue<List<T>>();
        call.accept((response, code) -> answer.add(Arrays.asList(response)));
        return answer.poll(20, TimeUnit.SECONDS).get(0);
    }

    /**
     * Lists the returned titles followed by the total, for example "[a.jpg, c.mp4] of 3" for a
     * page of two out of three children.
     */
    private static String titles(SearchResponse response) {
        List<String> titles = new ArrayList<String>();
        DIDLLite didl = response.getResult();
        for (int i = 0; i < didl.getNContentNodes(); i++) {
            titles.add(didl.getContentNode(i).getTitle());
        }
        return titles + " of " + response.getTotalMatches();
    }

    /**
     * start and count page the folder's children, with count 0 returning all of them, and sort is
     * a comma list of +/- keys.
     */
    private String browse(int start, int count, String sort) throws InterruptedException {
        return titles(this.<BrowseResponse>await(
                cb -> player.browseDirectChildren(device, new ObjectIdentity(folder), start, count, "*", sort, cb)));
    }

    private SearchResponse search(String criteria, String sort) throws InterruptedException {
        // Searches from the root with start and count both 0, so every match comes back.
        return await(cb -> player.queryMediaContent(device, new RootIdentity(), 0, 0, criteria, "*", sort, cb));
    }

    /** Posts an action; its status code is 200 when it succeeded. */
    private Action call(String service, String name, String... args) {
        Action action = device.getService(service).getAction(name);
        for (int i = 0; i < args.length; i += 2) {
            action.setArgumentValue(args[i], args[i + 1]);
        }
        // The status description is dropped; only the code is compared.
        action.setStatus(new ActionRequest().post(action, false) ? 200 : action.getStatus().getCode(), "");
        return action;
    }

    /**
     * Drops other events until one equals expected, and returns null after 20 quiet seconds.
     */
    private String awaitEvent(String expected) throws InterruptedException {
        String event;
        while ((event = events.poll(20, TimeUnit.SECONDS)) != null && !event.equals(expected)) {
        }
        return event;
    }

    @Test
    public void browsesSortsAndSearches() throws Exception {
        // dc:creator is not among the sort capabilities, which the 709 case below depends on.
        assertEquals("dc:title,dc:date,upnp:class", call(CD, "GetSortCapabilities").getArgumentValue("SortCaps"));
        assertEquals("upnp:class,dc:title", call(CD, "GetSearchCapabilities").getArgumentValue("SearchCaps"));
        // GetSystemUpdateID must agree with the counter the content directory holds in memory.
        assertEquals(Integer.toString(server.getContentDirectory().getSystemUpdateID()),
                call(CD, "GetSystemUpdateID").getArgumentValue("Id"));
        for (String name : new String[] { "IsAuthorized", "IsValidated" }) {
            // Both registrar actions answer 1 for DeviceID "x".
            assertEquals("1", call("urn:microsoft.com:service:X_MS_MediaReceiverRegistrar:1", name, "DeviceID", "x")
                    .getArgumentValue("Result"));
        }

        assertEquals("[a.jpg, b.mp3, c.mp4] of 3", browse(0, 0, "+dc:title"));
        // -dc:date puts the newest first: a (2021), c (2020), b (2019); count 2 takes a and c,
        // while TotalMatches still counts all three.
        assertEquals("[a.jpg, c.mp4] of 3", browse(0, 2, "-dc:date"));
        // Starting at index 2 leaves only b, even though count allows two.
        assertEquals("[b.mp3] of 3", browse(2, 2, "-dc:date"));
        // Class order is audio, image, video, which gives b, a, c; the -dc:title tie-breaker never
        // applies because each class differs.
        assertEquals("[b.mp3, a.jpg, c.mp4] of 3", browse(0, 0, "+upnp:class,-dc:title"));
        BrowseResponse bad = await(cb -> player.browseDirectChildren(device, new ObjectIdentity(folder), 0, 0, "*", "+dc:creator", cb));
        // A sort on a key outside the sort capabilities fails the whole browse with 709.
        assertEquals(709, bad.getStatus().getCode());
        // Filtering on dc:date with count 1 still returns upnp:class, which was not asked for, and
        // leaves out res.
        BrowseResponse filtered = await(cb -> player.browseDirectChildren(device, new ObjectIdentity(folder), 0, 1, "dc:date", null, cb));
        ContentNode item = filtered.getResult().getContentNode(0);
        assertTrue(item.getProperty("dc:date") != null && item.getProperty("upnp:class") != null);
        assertNull(item.getProperty("res"));

        // The DeviceItem overloads take the player's entity form of the same device and must reach
        // the same server.
        DeviceItem deviceItem = DeviceEntityUtils.getDeviceItem(device);
        BrowseResponse meta = await(cb -> player.browseMetaData(deviceItem, new ObjectIdentity(folder), cb));
        // Metadata of the folder itself is one node titled after the folder.
        assertEquals("[share] of 1", titles(meta));
        assertEquals(3, this.<BrowseResponse>await(cb -> player.browseDirectChildren(deviceItem, new ObjectIdentity(folder), cb)).getNumberReturned());
        assertEquals(1, this.<BrowseResponse>await(cb -> player.browseRootChildren(deviceItem, cb)).getTotalMatches());
        // An unknown object ID answers 701.
        assertEquals(701, this.<BrowseResponse>await(cb -> player.browseMetaData(device, new ObjectIdentity("none"), cb)).getStatus().getCode());
        DeviceItem unknown = new DeviceItem();
        unknown.setUdn("uuid:unknown");
        final int[] code = { 0 };
        // For a UDN the player never found, the callback gets a null response and code -1, and
        // does so before the call returns, since code is read straight after without waiting.
        player.browseRootChildren(unknown, (response, requestCode) -> code[0] = response == null ? requestCode : 0);
        assertEquals(-1, code[0]);

        // derivedfrom matches subclasses, so the audio base class finds the mp3.
        assertEquals("[b.mp3] of 1", titles(search("upnp:class derivedfrom \"object.item.audioItem\"", null)));
        // contains ignores case, as "C.MP" finds c.mp4, and or adds a.jpg through the photo class;
        // the two are sorted by title.
        assertEquals("[a.jpg, c.mp4] of 2", titles(search("(dc:title contains \"C.MP\") or upnp:class = \"object.item.imageItem.photo\"", "+dc:title")));
        // * matches every object, so 4 is the folder plus its three files.
        assertEquals(4, search("*", null).getTotalMatches());
        // contains with no operand is malformed and answers 708.
        assertEquals(708, search("dc:title contains", null).getStatus().getCode());
    }

    @Test
    public void createsUploadsImportsExportsAndDestroys() throws Exception {
        // DIDL-Lite template: %1$s is the element name, %2$s the parentID, %3$s the title, %4$s
        // the class, and %5$s any extra children such as an empty res.
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><%1$s id=\"\" parentID=\"%2$s\" restricted=\"0\">"
                + "<dc:title>%3$s</dc:title><upnp:class>%4$s</upnp:class>%5$s</%1$s></DIDL-Lite>";
        // With DLNA.ORG_AnyContainer the server picks the parent, and here it places new objects
        // in the upload folder.
        String any = "DLNA.ORG_AnyContainer";
        Action dir = call(CD, "CreateObject", "ContainerID", any, "Elements",
                String.format(didl, "container", any, "new", "object.container.storageFolder", ""));
        assertEquals(200, dir.getStatus().getCode());
        // A storageFolder object becomes a real directory named after its title.
        assertTrue(new File(upload, "new").isDirectory());
        // An item with an empty res is created with no content; the server answers with a res
        // whose importUri is where content can later be sent.
        Action created = call(CD, "CreateObject", "ContainerID", any, "Elements", String.format(didl, "item", any, "song.mp3",
                "object.item.audioItem.musicTrack", "<res protocolInfo=\"http-get:*:audio/mpeg:*\"></res>"));
        assertEquals(200, created.getStatus().getCode());
        String id = created.getArgumentValue("ObjectID");
        String importUri = new DIDLLite(created.getArgumentValue("Result")).getContentNode(0).getPropertyAttribureValue("res", "importUri");
        // The server records the pending file in the tempnewfile table of its own database, at the
        // upload folder plus the title.
        List<Map> recorded = new AndroidDaoImpl(RuntimeEnvironment.getApplication(), CustomDirectoryPolicy.DATABASE_NAME)
                .query("SELECT path FROM tempnewfile");
        assertEquals(new File(upload, "song.mp3").getAbsolutePath(), recorded.get(0).get("path"));
        // the item has no file yet, so its export fails
        events.clear();
        // An export returns its TransferID at once, even one that will fail, and its end shows as
        // a TransferIDs event with an empty list.
        String export = call(CD, "ExportResource", "SourceURI", importUri, "DestinationURI", base + "/dest").getArgumentValue("TransferID");
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        assertEquals("ERROR", call(CD, "GetTransferProgress", "TransferID", export).getArgumentValue("TransferStatus"));

        // the upload queue posts a file to the importUri
        File source = tmp.newFile("source.mp3");
        Files.write(source.toPath(), DATA);
        events.clear();
        // dmt posts the source file to the importUri, and the server writes the body to the item's
        // file.
        assertTrue(dmt.upload(source, importUri, "audio/mpeg"));
        assertEquals(Boolean.TRUE, transfers.poll(20, TimeUnit.SECONDS));
        assertArrayEquals(DATA, Files.readAllBytes(new File(upload, "song.mp3").toPath()));
        // Removed so that the import below has to create the file again for its byte check to
        // pass.
        Files.delete(new File(upload, "song.mp3").toPath());
        // The finished upload changes the content, so a SystemUpdateID event follows.
        assertTrue(events.poll(20, TimeUnit.SECONDS).startsWith("SystemUpdateID="));

        // an import into the item, then one held halfway and stopped
        events.clear();
        // hold is still open, so the import pulls both halves of /src and writes all of DATA to
        // the item's file.
        assertEquals(200, call(CD, "ImportResource", "SourceURI", base + "/src", "DestinationURI", importUri).getStatus().getCode());
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        assertArrayEquals(DATA, Files.readAllBytes(new File(upload, "song.mp3").toPath()));
        // a source that cannot be reached ends the transfer too
        call(CD, "ImportResource", "SourceURI", "http://127.0.0.1:1/src", "DestinationURI", importUri);
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        // From here /src stops after half of DATA until hold is counted down.
        hold = new CountDownLatch(1);
        String transfer = call(CD, "ImportResource", "SourceURI", base + "/src", "DestinationURI", importUri).getArgumentValue("TransferID");
        long deadline = System.currentTimeMillis() + 20000;
        // Polls progress until the import reports IN_PROGRESS, giving up after 20 seconds.
        while (!"IN_PROGRESS".equals(call(CD, "GetTransferProgress", "TransferID", transfer).getArgumentValue("TransferStatus"))
                && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        // The stop shows at once: the status reads STOPPED while /src is still holding the second
        // half.
        assertEquals(200, call(CD, "StopTransferResource", "TransferID", transfer).getStatus().getCode());
        assertEquals("STOPPED", call(CD, "GetTransferProgress", "TransferID", transfer).getArgumentValue("TransferStatus"));
        // Releasing /src lets the transfer finish ending, which fires the empty TransferIDs event.
        hold.countDown();
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        // Once ended, the stopped import's ID is no longer known, and GetTransferProgress answers
        // 717.
        assertEquals(717, call(CD, "GetTransferProgress", "TransferID", transfer).getStatus().getCode());

        // the item's content is posted to the destination
        String photo = this.<BrowseResponse>await(cb -> player.browseDirectChildren(device, new ObjectIdentity(folder), 0, 1, "*",
                "+dc:title", cb)).getResult().getContentNode(0).getPropertyValue("res");
        // only this server's own export URL is a source
        assertEquals(714, call(CD, "ExportResource", "SourceURI", base + "/src" + photo.substring(photo.indexOf('?')),
                "DestinationURI", base + "/dest").getStatus().getCode());
        // photo is a.jpg's res URL, the first child by title; the same query sent to another
        // host's /src was refused with 714, while the server's own URL exports.
        export = call(CD, "ExportResource", "SourceURI", photo, "DestinationURI", base + "/dest").getArgumentValue("TransferID");
        // /dest receives exactly a.jpg's 300 bytes.
        assertArrayEquals(Arrays.copyOf(DATA, 300), exported.poll(20, TimeUnit.SECONDS));
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        assertEquals("COMPLETED", call(CD, "GetTransferProgress", "TransferID", export).getArgumentValue("TransferStatus"));
        // No context handles /none, so the HttpServer answers 404 and the export ends as ERROR.
        export = call(CD, "ExportResource", "SourceURI", photo, "DestinationURI", base + "/none").getArgumentValue("TransferID");
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        assertEquals("ERROR", call(CD, "GetTransferProgress", "TransferID", export).getArgumentValue("TransferStatus"));
        // an export stopped while the destination holds stays STOPPED
        Files.write(new File(upload, "song.mp3").toPath(), new byte[1 << 25]);
        // With hold closed /dest does not read, and the 1 << 25 = 33,554,432-byte file written
        // just above fills the connection's buffers, so the export stays in progress.
        hold = new CountDownLatch(1);
        export = call(CD, "ExportResource", "SourceURI", importUri, "DestinationURI", base + "/dest").getArgumentValue("TransferID");
        deadline = System.currentTimeMillis() + 20000;
        // Waits until the export reports a TransferLength other than 0, giving up after 20
        // seconds.
        while ("0".equals(call(CD, "GetTransferProgress", "TransferID", export).getArgumentValue("TransferLength"))
                && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        call(CD, "StopTransferResource", "TransferID", export);
        hold.countDown();
        assertEquals("TransferIDs=", awaitEvent("TransferIDs="));
        // Unlike the stopped import, the stopped export is still reported after it ends, as
        // STOPPED.
        assertEquals("STOPPED", call(CD, "GetTransferProgress", "TransferID", export).getArgumentValue("TransferStatus"));

        // the item is destroyed with its file
        assertEquals(200, call(CD, "DestroyObject", "ObjectID", id).getStatus().getCode());
        // Destroying the item deletes its file, and a second destroy of the same ID answers 701.
        assertFalse(new File(upload, "song.mp3").exists());
        assertEquals(701, call(CD, "DestroyObject", "ObjectID", id).getStatus().getCode());
        // The created folder is destroyed together with its directory.
        assertEquals(200, call(CD, "DestroyObject", "ObjectID", dir.getArgumentValue("ObjectID")).getStatus().getCode());
        assertFalse(new File(upload, "new").exists());
    }

    @Test
    public void servesItemsAtTheirExportURL() throws Exception {
        // Index 2 by title is c.mp4, and its res URL and protocolInfo are what the downloader
        // needs.
        ContentNode video = this.<BrowseResponse>await(cb -> player.browseDirectChildren(device,
                new ObjectIdentity(folder), 2, 1, "*", "+dc:title", cb)).getResult().getContentNode(0);
        MediaItem item = new MediaItem();
        item.setTitle(video.getTitle());
        item.setResourceURL(video.getPropertyValue("res"));
        item.setProtocolInfo(video.getPropertyAttribureValue("res", "protocolInfo"));
        // The downloader queues its job on the same dmt, so completion arrives in transfers.
        DigitalMediaDownloaderImpl dmd = new DigitalMediaDownloaderImpl();
        dmd.setDigitalMediaTransfer(dmt);
        File dest = tmp.newFolder("dest");
        assertTrue(dmd.download(item, dest));
        assertEquals(Boolean.TRUE, transfers.poll(20, TimeUnit.SECONDS));
        // The file takes the item's title as its name and holds exactly c.mp4's 500 bytes.
        assertArrayEquals(Arrays.copyOf(DATA, 500), Files.readAllBytes(new File(dest, "c.mp4").toPath()));

        // a resumed download asks for the rest
        HttpURLConnection connection = (HttpURLConnection) new URL(item.getResourceURL()).openConnection();
        // bytes=1- asks for everything from offset 1, so the answer is 206 with Content-Range
        // 1-499 of 500 and the file's MIME type.
        connection.setRequestProperty("Range", "bytes=1-");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 1-499/500", connection.getHeaderField("Content-Range"));
        assertEquals("video/mp4", connection.getContentType());
        assertArrayEquals(Arrays.copyOfRange(DATA, 1, 500), connection.getInputStream().readAllBytes());
        // replaceAll swaps everything from id= to the end for an unknown ID, which answers 404.
        connection = (HttpURLConnection) new URL(item.getResourceURL().replaceAll("id=.*", "id=none")).openConnection();
        assertEquals(404, connection.getResponseCode());
    }
}
