package com.dortenia.mediacenter.dlna.dmc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.GetPositionInfoResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.GetTransportInfoResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.dlna.dmc.DigitalMediaController;
import com.dortenia.mediacenter.dlna.dmc.SeekMode;
import com.dortenia.mediacenter.dlna.dmp.impl.DigitalMediaPlayerImpl;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;
import com.dortenia.mediacenter.dlna.dmr.MediaRendererTest;
import com.dortenia.mediacenter.stubs.StubRenderer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The controller, attached to a started player, drives stand-in renderers (AVTransport)
 * and the project's MediaRenderer (RenderingControl) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalMediaControllerImplTest {
    private static final byte[] MEDIA = "0123456789".getBytes();

    private final BlockingQueue<String> found = new LinkedBlockingQueue<String>();
    private final List<Device> started = new CopyOnWriteArrayList<Device>();
    private DLNAContext context;
    private DigitalMediaPlayerImpl player;
    private DigitalMediaControllerImpl controller;
    private HttpServer server;
    private File file;

    @Before
    public void setUp() throws Exception {
        context = new DLNAContext(RuntimeEnvironment.getApplication());
        player = new DigitalMediaPlayerImpl(context);
        player.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device device) {
                found.add(device.getUDN());
            }

            public void deviceRemoved(Device device) {
            }
        });
        assertTrue(player.start());
        controller = new DigitalMediaControllerImpl();
        controller.attchDigitalMediaPlayer(player);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media.mp4", exchange -> {
            exchange.sendResponseHeaders(200, MEDIA.length);
            exchange.getResponseBody().write(MEDIA);
            exchange.close();
        });
        server.start();
        file = File.createTempFile("clip", ".MP4");
        Files.write(file.toPath(), new byte[1234]);
    }

    @After
    public void tearDown() {
        for (Device device : started) {
            device.stop();
        }
        player.stop();
        player.removeAllDevice();
        server.stop(0);
        file.delete();
    }

    /** Starts the device and waits until the player has found it. */
    private <D extends Device> D start(D device) throws InterruptedException {
        assertTrue(device.start());
        started.add(device);
        player.search();
        String udn;
        while ((udn = found.poll(20, TimeUnit.SECONDS)) != null && !udn.equals(device.getUDN())) {
        }
        assertEquals(device.getUDN(), udn);
        return device;
    }

    private URL media() throws Exception {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/media.mp4");
    }

    @Test
    public void sendsMediaAndControlsTransport() throws Exception {
        StubRenderer renderer = start(new StubRenderer("Stub"));
        controller.setTargetDevice(renderer.getUDN());

        assertTrue(controller.setAVTransportURI(media(), "Clip", "video/mp4", MEDIA.length, 60).isSuccessed());
        assertEquals(media().toString(), renderer.getURI());
        assertEquals(MEDIA.length, renderer.getFetchedBytes());
        assertTrue(controller.setAVTransportURI(media()).isSuccessed());
        MediaItem item = new MediaItem();
        item.setTitle("Clip");
        item.setResourceURL(media().toString());
        item.setMimeType("video/mp4");
        assertTrue(controller.setAVTransportURI(item).isSuccessed());
        assertTrue(controller.setAVTransportURI(file).isSuccessed());
        assertTrue(renderer.getURI(), renderer.getURI().contains("/localresource/"));
        assertEquals(file.length(), renderer.getFetchedBytes());
        assertTrue(controller.getPositionInfo().getTrackMetaData().contains("http-get:*:video/mp4:*"));
        assertFalse(controller.setAVTransportURI(new URL("https://127.0.0.1/media.mp4")).isSuccessed());

        assertTrue(controller.play().isSuccessed());
        assertEquals("PLAYING", controller.getTransportInfo().getCurrentTransportState());
        assertTrue(controller.seek(SeekMode.REL_TIME, "0:00:10").isSuccessed());
        assertTrue(controller.pause().isSuccessed());
        GetPositionInfoResponse position = controller.getPositionInfo();
        assertEquals("0:00:10", position.getRelTime());
        assertEquals(renderer.getURI(), position.getTrackURI());
        assertFalse(controller.seek(SeekMode.TRACK_NR, "2").isSuccessed());
        assertTrue(controller.next().isSuccessed());
        assertEquals(2, controller.getPositionInfo().getTrack());
        assertTrue(controller.previous().isSuccessed());
        assertTrue(controller.stopPlay().isSuccessed());
        assertEquals("STOPPED", controller.getTransportInfo().getCurrentTransportState());
        assertTrue(controller.exitPlayer().isSuccessed());
        assertEquals("NO_MEDIA_PRESENT", renderer.getTransportState());

        // asynchronous: the response comes to the callback with the request's code
        BlockingQueue<Object[]> done = new LinkedBlockingQueue<Object[]>();
        controller.setAsyncTaskCallback((response, code) -> done.add(new Object[] { response, code }));
        assertEquals(null, controller.setAVTransportURI(media()));
        // one request after another, in the order they were made
        controller.play();
        controller.getTransportInfo();
        assertCompleted(done, DigitalMediaController.REQ_CODE_SETAVTRANSPORTURI, true);
        assertCompleted(done, DigitalMediaController.REQ_CODE_PLAY, true);
        Object[] info = assertCompleted(done, DigitalMediaController.REQ_CODE_GETTRANSPORTINFO, true);
        assertEquals("PLAYING", ((GetTransportInfoResponse) info[0]).getCurrentTransportState());
        assertFalse(controller.setAVTransportURI(new URL("ftp://127.0.0.1/media.mp4")).isSuccessed());
        assertCompleted(done, DigitalMediaController.REQ_CODE_SETAVTRANSPORTURI, false);
    }

    private static Object[] assertCompleted(BlockingQueue<Object[]> done, int code, boolean success)
            throws InterruptedException {
        Object[] result = done.poll(20, TimeUnit.SECONDS);
        assertEquals(code, result[1]);
        assertEquals(success, ((BaseActionResponse) result[0]).isSuccessed());
        return result;
    }

    @Test
    public void controlsVolumeMuteAndTransforms() throws Exception {
        MediaRendererTest.TestPlayer tv = new MediaRendererTest.TestPlayer();
        controller.setTargetDevice(start(new MediaRenderer(context, "TV", tv)).getUDN());

        assertEquals(100, controller.getMaxVolume());
        assertTrue(controller.setVolume(60).isSuccessed());
        assertEquals(9, tv.volume);
        assertEquals(60, controller.getVolume().getCurrentVolume());
        assertFalse(controller.setVolume(101).isSuccessed());
        assertTrue(controller.setMute(true).isSuccessed());
        assertTrue(controller.getMute().isCurrentMute());

        assertTrue(controller.getAllowedTransforms().getCurrentAllowedTransformSettings().contains("Zoom"));
        assertTrue(controller.getAllAvailableTransforms().getAllAllowedTransformSettings().contains("Zoom"));
        assertTrue(controller.setTransforms("Zoom", "140").isSuccessed());
        assertEquals("140", tv.transform.getValue());
        assertTrue(controller.getTransforms().getCurrentTransformValues().contains("140"));
    }

    @Test
    public void setsUriAndPlaysOnEveryRenderer() throws Exception {
        StubRenderer first = start(new StubRenderer("First"));
        StubRenderer second = start(new StubRenderer("Second"));
        for (StubRenderer renderer : new StubRenderer[] { first, second }) {
            controller.setTargetDevice(renderer.getUDN());
            assertTrue(controller.multiSetURI(file));
        }
        assertTrue(controller.multiPlay());
        long deadline = System.currentTimeMillis() + 20000;
        while (!("PLAYING".equals(first.getTransportState()) && "PLAYING".equals(second.getTransportState()))
                && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertEquals("PLAYING", first.getTransportState());
        assertEquals("PLAYING", second.getTransportState());
        assertEquals(file.length(), second.getFetchedBytes());
    }
}
