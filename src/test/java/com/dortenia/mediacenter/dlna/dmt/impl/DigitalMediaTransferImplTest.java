/*
 * Exercises DigitalMediaTransferImpl against a local HttpServer whose /media serves DATA with
 * optional Range support and can be held halfway, and whose /import records the Content-Type and
 * body of each upload. The listener lets tests steer the queue: onStart decides about existing
 * files through replace, onUpdate counts down progressed on TRANSFERING and can stop the service
 * on CONTINUE, and onStop queues "id success" lines that tests read in order. setUp writes an
 * outdated record through TransferDao before start(), so the first list queries also show whether
 * start() removed it.
 */
package com.dortenia.mediacenter.dlna.dmt.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.dlna.dmd.impl.DigitalMediaDownloaderImpl;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmt.ITransferListener;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dmt.model.TransferType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigitalMediaTransferImplTest {
    /**
     * A held GET pauses after DATA.length / 2 = 150000 bytes, leaving a partial file to resume
     * from.
     */
    private static final byte[] DATA = new byte[300000];

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    // the Range header of each GET, "none" when absent
    private final BlockingQueue<String> ranges = new LinkedBlockingQueue<String>();
    // when set, the next GET sends half its body and then waits for this latch
    private final AtomicReference<CountDownLatch> stall = new AtomicReference<CountDownLatch>();
    /**
     * Content-Type and body of the latest upload, joined by a space.
     */
    private final AtomicReference<String> uploaded = new AtomicReference<String>();
    /**
     * One "id success" line for each finished transfer.
     */
    private final BlockingQueue<String> stops = new LinkedBlockingQueue<String>();
    /**
     * Counted down by the first TRANSFERING update; stoppedDownload replaces it before each
     * download.
     */
    private volatile CountDownLatch progressed = new CountDownLatch(1);
    /**
     * When true, onStart accepts a transfer whose target file already exists.
     */
    private volatile boolean replace;
    /**
     * When true, /media serves from byte 0 with 200 even if a Range was sent.
     */
    private volatile boolean ignoreRange;
    private volatile boolean stopOnContinue;
    private TransferDao dao;
    private DigitalMediaTransferImpl dmt;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            // The value changes with position (i * 31, plus a step every 997 bytes), so bytes
            // resumed at the wrong offset do not match.
            DATA[i] = (byte) (i * 31 + i / 997);
        }
        // The host comes from the mediacenter.host system property, and base is built from the
        // same one.
        server = HttpServer.create(new InetSocketAddress(System.getProperty("mediacenter.host"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "none" : range);
            range = ignoreRange ? null : range;
            // Takes every digit in the header as the offset, so "bytes=150000-" gives 150000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            // The declared length is what remains after from, and the status is 206 only when a
            // Range is honored.
            ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            OutputStream out = ex.getResponseBody();
            // getAndSet(null) consumes the stall, so each set holds only the next GET.
            CountDownLatch hold = stall.getAndSet(null);
            try {
                // A held GET sends only DATA.length / 2 bytes before waiting on its latch.
                out.write(DATA, from, hold == null ? DATA.length - from : DATA.length / 2);
                out.flush();
                if (hold != null) {
                    hold.await(20, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // the client may close first
            }
            ex.close();
        });
        server.createContext("/import", ex -> {
            uploaded.set(ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        base = "http://" + System.getProperty("mediacenter.host") + ":" + server.getAddress().getPort();

        // a record older than MAX_ALIVE_DAY, which start() deletes
        dao = new TransferDao(new AndroidDaoImpl(RuntimeEnvironment.getApplication(),
                DigitalMediaTransferImpl.DATABASE_NAME));
        // A SUCCESSED download record whose last_modified is then set to 0.
        TransferItem old = new TransferItem();
        old.setTransferStatus(TransferStatus.SUCCESSED);
        old.setTransferType(TransferType.DOWNLOAD);
        dao.insert(old);
        dao.update(old.getId(), Collections.<String, Object>singletonMap("last_modified", 0));

        dmt = new DigitalMediaTransferImpl(new DLNAContext(RuntimeEnvironment.getApplication()));
        dmt.setTransferListener(new ITransferListener() {
            @Override
            public boolean onStart(TransferItem item, boolean exists) {
                // Refuses a transfer onto an existing file unless replace is set.
                return !exists || replace;
            }

            @Override
            public void onUpdate(TransferItem item) {
                if (stopOnContinue && item.getTransferStatus() == TransferStatus.CONTINUE) {
                    dmt.stop(); // while continueTransfer holds the queue
                }
                if (item.getTransferStatus() == TransferStatus.TRANSFERING) {
                    progressed.countDown();
                }
            }

            @Override
            public void onStop(TransferItem item, boolean isSuccessed) {
                stops.add(item.getId() + " " + isSuccessed);
            }
        });
        dmt.start();
        assertTrue(dmt.isRunning());
    }

    @After
    public void tearDown() {
        dmt.stop();
        server.stop(0);
    }

    /**
     * Returns null after 20 seconds with no finished transfer.
     */
    private String nextStop() throws InterruptedException {
        return stops.poll(20, TimeUnit.SECONDS);
    }

    /** Starts a download that the server holds halfway, and stops it there. */
    private int stoppedDownload(BooleanSupplier download) throws Exception {
        // Order matters: the stall and a fresh progressed latch are set before the download
        // starts, the stop is sent while the server holds, and only then is the server released.
        CountDownLatch hold = new CountDownLatch(1);
        stall.set(hold);
        progressed = new CountDownLatch(1);
        assertTrue(download.getAsBoolean());
        assertTrue(progressed.await(20, TimeUnit.SECONDS));
        // The newest transfer comes first in the list.
        int id = dmt.queryDownloadList().get(0).getId();
        dmt.stopTransfer(id);
        hold.countDown();
        assertEquals(id + " false", nextStop());
        // A fresh download sends no Range.
        assertEquals("none", ranges.poll());
        TransferItem stored = dmt.queryTransferList().get(0);
        // A stopped transfer is stored as FAILED with more than 0 and at most 150000 bytes, the
        // amount sent before the stall.
        assertEquals(TransferStatus.FAILED, stored.getTransferStatus());
        assertTrue(stored.getTransferSize() > 0 && stored.getTransferSize() <= DATA.length / 2);
        return id;
    }

    @Test
    public void downloadsStopsContinuesRetriesAndDeletes() throws Exception {
        String url = base + "/media";
        File a = new File(tmp.getRoot(), "a.bin");
        int id = stoppedDownload(() -> dmt.download(url, a));
        // done is the offset the resumed GET must ask from.
        long done = dmt.queryTransferList().get(0).getTransferSize();
        dmt.continueTransfer(id);
        assertEquals(id + " true", nextStop());
        // continueTransfer resumes with bytes=done-, and the joined file equals DATA.
        assertEquals("bytes=" + done + "-", ranges.poll());
        assertArrayEquals(DATA, Files.readAllBytes(a.toPath()));

        // through the downloader, named from the title and the MIME type's extension
        DigitalMediaDownloaderImpl dmd = new DigitalMediaDownloaderImpl();
        dmd.setDigitalMediaTransfer(dmt);
        MediaItem item = new MediaItem();
        item.setTitle("clip");
        item.setMimeType("video/mp4");
        item.setResourceURL(url);
        // The file is named clip.mp4, from the title plus video/mp4's extension.
        int id2 = stoppedDownload(() -> dmd.download(item, tmp.getRoot()));
        File clip = new File(tmp.getRoot(), "clip.mp4");
        Files.write(clip.toPath(), new byte[DATA.length + 10]); // longer than the source: no tail stays
        // retryTransfer starts over: no Range is sent, and the longer file is cut to DATA's
        // length.
        dmt.retryTransfer(id2);
        assertEquals(id2 + " true", nextStop());
        assertEquals("none", ranges.poll());
        assertArrayEquals(DATA, Files.readAllBytes(clip.toPath()));
        item.setTitle("../clip");
        // A title containing "../" is refused.
        assertFalse(dmd.download(item, tmp.getRoot()));

        List<TransferItem> list = dmt.queryDownloadList();
        assertEquals(2, list.size()); // the old record is gone
        assertEquals(id2, list.get(0).getId());
        // list.get(1) is the first download, completed with its full size.
        assertEquals(TransferStatus.SUCCESSED, list.get(1).getTransferStatus());
        assertEquals(DATA.length, list.get(1).getFileSize());
        assertTrue(dmt.queryUploadList().isEmpty());
        dmt.deleteTransfer(id);
        assertEquals(id2, dmt.queryTransferList().get(0).getId());
        // Removes every SUCCESSED record, which is now only id2, leaving the list empty.
        dmt.deleteAllTransfer(TransferStatus.SUCCESSED);
        assertTrue(dmt.queryTransferList().isEmpty());
        // the listener refuses a file that is there
        assertTrue(dmt.download(url, a));
        // A refused transfer still reaches onStop, with success false.
        assertTrue(nextStop().endsWith(" false"));
        // an accepted download over a longer file leaves only the source's bytes
        replace = true;
        Files.write(a.toPath(), new byte[DATA.length + 10]);
        assertTrue(dmt.download(url, a));
        assertTrue(nextStop().endsWith(" true"));
        assertArrayEquals(DATA, Files.readAllBytes(a.toPath()));
    }

    @Test
    public void stopStartsNothingAndStartResumes() throws Exception {
        File a = new File(tmp.getRoot(), "a.bin");
        int id = stoppedDownload(() -> dmt.download(base + "/media", a));
        long done = dmt.queryTransferList().get(0).getTransferSize();
        // Busy-waits until the thread named "Transfer Service" is WAITING, so continueTransfer
        // below reaches an idle worker.
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(
                t -> "Transfer Service".equals(t.getName()) && t.getState() == Thread.State.WAITING)) {
            Thread.sleep(10); // until the worker waits for work
        }
        stopOnContinue = true;
        dmt.continueTransfer(id);
        // Because the service stops during CONTINUE, no transfer runs and nothing reaches onStop
        // within 2 seconds.
        assertNull(stops.poll(2, TimeUnit.SECONDS));
        stopOnContinue = false;
        // as a process killed mid-download leaves it: resumed on start with the stored bytes kept
        dao.updateStatus(id, TransferStatus.TRANSFERING);
        replace = true;
        // start() resumes the record from done, and replace lets onStart accept the partial file
        // already on disk.
        dmt.start();
        assertEquals(id + " true", nextStop());
        assertEquals("bytes=" + done + "-", ranges.poll());
        assertArrayEquals(DATA, Files.readAllBytes(a.toPath()));
        // a server that ignores the Range sends the whole file again
        File b = new File(tmp.getRoot(), "b.bin");
        int id2 = stoppedDownload(() -> dmt.download(base + "/media", b));
        // /media now answers 200 from byte 0, so the partial bytes must be replaced rather than
        // appended to for the file to equal DATA.
        ignoreRange = true;
        dmt.continueTransfer(id2);
        assertEquals(id2 + " true", nextStop());
        assertArrayEquals(DATA, Files.readAllBytes(b.toPath()));
        // id2 is the newest record, so it comes first, and its size is all of DATA.
        assertEquals(DATA.length, dmt.queryTransferList().get(0).getFileSize());
    }

    @Test
    public void uploadsFileAndUrlContentWhole() throws Exception {
        File src = new File(tmp.getRoot(), "up.mp4");
        Files.write(src.toPath(), DATA);
        String body = new String(DATA, "ISO-8859-1");
        // Uploading a file posts its whole content with the given MIME type.
        assertTrue(dmt.upload(src, base + "/import", "video/mp4"));
        assertTrue(nextStop().endsWith(" true"));
        assertEquals("video/mp4 " + body, uploaded.get());
        // The URL form reads /media and posts what it gets to /import as one body, with video/mpeg
        // as its type.
        assertTrue(dmt.upload("clip", base + "/media", base + "/import", "video/mpeg"));
        assertTrue(nextStop().endsWith(" true"));
        assertEquals("video/mpeg " + body, uploaded.get());
        // Newest first, so index 1 is the earlier upload, the one from the file.
        TransferItem item = dmt.queryUploadList().get(1);
        assertEquals(TransferStatus.SUCCESSED, item.getTransferStatus());
        assertEquals(DATA.length, item.getFileSize());
    }
}
