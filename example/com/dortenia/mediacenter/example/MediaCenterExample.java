/*
 * Runs one Robolectric test that drives the library end to end on a single machine: it writes a
 * 4096-byte file into a new folder, starts a media server sharing that folder and a renderer
 * backed by PrintingPlayer, then uses a DigitalMediaPlayerImpl to discover both, browse down to
 * the file, set the renderer's volume through a controller and download the file through a
 * transfer. Results arrive on other threads and are handed back through a CountDownLatch and
 * blocking queues that are waited on for at most 30 seconds. The order matters: the folder is
 * shared before browsing, the player is started and searching before devices are looked up, and
 * the transfer is started before the download is queued. Everything stops at the end, in the
 * reverse of the order it was started.
 */
package com.dortenia.mediacenter.example;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.CustomDirectoryPolicy;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.dlna.dmc.impl.DigitalMediaControllerImpl;
import com.dortenia.mediacenter.dlna.dmd.impl.DigitalMediaDownloaderImpl;
import com.dortenia.mediacenter.dlna.dmp.impl.DigitalMediaPlayerImpl;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;
import com.dortenia.mediacenter.dlna.dms.MediaServer;
import com.dortenia.mediacenter.dlna.dmt.ITransferListener;
import com.dortenia.mediacenter.dlna.dmt.impl.DigitalMediaTransferImpl;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, under Robolectric on 127.0.0.1: a media server sharing a folder
 * and a renderer, found by the player, browsed, the renderer's volume set, and the item downloaded.
 * Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCenterExample {

    /** The app's player: here it only says what it is told. */
    static class PrintingPlayer implements IPlayController {
        /**
         * Starts at 7, and getVolume reports whatever adjustVolume last stored.
         */
        private int volume = 7;

        /**
         * Prints and stores any value it is given and returns true, so every volume request
         * reaches the player as a success.
         */
        public boolean adjustVolume(int volume) {
            System.out.println("renderer: player volume set to " + volume + " of 15");
            this.volume = volume;
            return true;
        }

        public int getVolume() {
            return volume;
        }

        public boolean isMute() {
            return false;
        }

        public boolean setMute(boolean mute) {
            return true;
        }

        public boolean execTransform(TransformItem transformItem) {
            return true;
        }
    }

    /**
     * Returns null when nothing is queued within 30 seconds.
     */
    private static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        DLNAContext context = new DLNAContext(RuntimeEnvironment.getApplication());
        File shared = new File(context.getContext().getFilesDir(), "Shared music");
        shared.mkdirs();
        // The file holds 4096 zero bytes, and its length is reused later as the download's
        // expected size.
        Files.write(new File(shared, "song.mp3").toPath(), new byte[4096]);

        MediaServer server = new MediaServer(context, "Example Server");
        System.out.println("media server started: " + server.start());
        // The policy kept under "A" is cast so that a folder can be shared; if it is another kind,
        // the cast throws ClassCastException.
        CustomDirectoryPolicy policy = (CustomDirectoryPolicy) server.getContentDirectory().getContentServicePolicy("A");
        System.out.println("folder shared: " + policy.addShareDirectory(shared));
        MediaRenderer renderer = new MediaRenderer(context, "Example Renderer", new PrintingPlayer());
        System.out.println("renderer started: " + renderer.start());

        DigitalMediaPlayerImpl player = new DigitalMediaPlayerImpl(context);
        // Counts two added devices, the server and the renderer; the await below gives up after 30
        // seconds even if fewer have arrived.
        final CountDownLatch found = new CountDownLatch(2);
        player.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device device) {
                System.out.println("found: " + device.getFriendlyName() + " at " + device.getLocation());
                found.countDown();
            }

            public void deviceRemoved(Device device) {
            }
        });
        System.out.println("player started: " + player.start());
        player.search();
        found.await(30, TimeUnit.SECONDS);
        Device serverDevice = player.getDevice(server.getUDN());

        // the folder shows once the server has scanned it
        final BlockingQueue<BrowseResponse> responses = new LinkedBlockingQueue<BrowseResponse>();
        // The request code is ignored. Both browse calls share this queue, and each response is
        // awaited before the next request is sent, so responses pair with requests in order.
        AsyncTaskCallback<BrowseResponse> callback = (response, code) -> responses.add(response);
        FileItemNode song = null;
        // Tries at most 30 rounds, 500 ms apart, because the server may not have scanned the
        // folder yet, and stops as soon as a song is found.
        for (int i = 0; i < 30 && song == null; i++) {
            Thread.sleep(500);
            player.browseRootChildren(serverDevice, callback);
            BrowseResponse root = await(responses);
            if (root.getNumberReturned() > 0) {
                // The first child of the root is taken as the shared folder.
                ContentNode folder = root.getResult().getContentNode(0);
                player.browseDirectChildren(serverDevice, new ObjectIdentity(folder.getID()), callback);
                BrowseResponse children = await(responses);
                System.out.println("browsed '" + folder.getTitle() + "': " + children.getNumberReturned() + " item(s)");
                // The first child of the folder is cast to FileItemNode, which throws
                // ClassCastException if it is a container.
                song = children.getNumberReturned() > 0 ? (FileItemNode) children.getResult().getContentNode(0) : null;
            }
        }
        System.out.println("item: " + song.getTitle() + " " + song.getPropertyValue("res") + " " + song.getProtocolInfo());

        DigitalMediaControllerImpl controller = new DigitalMediaControllerImpl();
        controller.attchDigitalMediaPlayer(player);
        // The renderer is chosen by its UDN, so the controller relies on the player having
        // discovered it above.
        controller.setTargetDevice(renderer.getUDN());
        System.out.println("set volume 40: " + controller.setVolume(40).isSuccessed());
        System.out.println("volume now: " + controller.getVolume().getCurrentVolume() + " of " + controller.getMaxVolume());

        DigitalMediaTransferImpl transfer = new DigitalMediaTransferImpl(context);
        final BlockingQueue<TransferItem> done = new LinkedBlockingQueue<TransferItem>();
        transfer.setTransferListener(new ITransferListener() {
            public boolean onStart(TransferItem item, boolean exists) {
                return true;
            }

            public void onUpdate(TransferItem item) {
            }

            // Queues the item whether or not the transfer succeeded, so the await below wakes on
            // failures too.
            public void onStop(TransferItem item, boolean success) {
                done.add(item);
            }
        });
        transfer.start();
        DigitalMediaDownloaderImpl downloader = new DigitalMediaDownloaderImpl();
        downloader.setDigitalMediaTransfer(transfer);
        MediaItem item = new MediaItem();
        item.setTitle("downloaded song");
        item.setResourceURL(song.getPropertyValue("res"));
        // The MIME type is the content-format field of the item's protocol info.
        item.setMimeType(new ProtocolInfo(song.getProtocolInfo()).getContentFormat());
        // The expected size is the local file's length, 4096 here.
        item.setSize(new File(shared, "song.mp3").length());
        File downloads = new File(context.getContext().getCacheDir(), "downloads");
        System.out.println("download queued: " + downloader.download(item, downloads));
        TransferItem result = await(done);
        System.out.println("downloaded: " + result.getDestURL() + ", " + new File(result.getDestURL()).length()
                + " bytes, " + result.getTransferStatus());

        transfer.stop();
        player.stop();
        renderer.stop();
        server.stop();
    }
}
