/*
 * Robolectric tests that run a DigitalMediaPlayerImpl control point and a MediaRenderer in one
 * process, built on a shared DLNAContext. setUp creates both and registers a listener that pushes
 * the UDN of each added or removed device into one of two queues. The tests block on those queues,
 * and on an event queue, with 20-second timed polls instead of sleeping. find() issues a search
 * and drains the added queue until the renderer's UDN shows up. tearDown stops both sides and
 * clears the player's device cache.
 */
package com.dortenia.mediacenter.dlna.dmp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.http.HttpRequestHandlerResolver;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;
import com.dortenia.mediacenter.dlna.dmr.MediaRendererTest;
import com.dortenia.mediacenter.dlna.model.DeviceEntityUtils;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Lifecycle (with the app's own handlers on the control point's HTTP server), discovery and
 * events of the player's control point, against the project's MediaRenderer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalMediaPlayerImplTest {
    /**
     * Written by the device listener and read by the test thread with timed polls, so a missed
     * notification shows up as null after 20 seconds rather than hanging the test.
     */
    private final BlockingQueue<String> added = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> removed = new LinkedBlockingQueue<String>();
    private DigitalMediaPlayerImpl player;
    private MediaRenderer renderer;

    @Before
    public void setUp() throws Exception {
        DLNAContext context = new DLNAContext(RuntimeEnvironment.getApplication());
        player = new DigitalMediaPlayerImpl(context);
        // The renderer uses the same context as the player, and its playback is delegated to the
        // TestPlayer from MediaRendererTest.
        renderer = new MediaRenderer(context, "Renderer", new MediaRendererTest.TestPlayer());
        player.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device device) {
                added.add(device.getUDN());
            }

            public void deviceRemoved(Device device) {
                removed.add(device.getUDN());
            }
        });
    }

    @After
    public void tearDown() {
        renderer.stop();
        player.stop();
        player.removeAllDevice();
    }

    /** Searches until the renderer is in the cache. */
    private Device find() throws InterruptedException {
        player.search();
        String udn;
        // Other UPnP devices on the network may also answer the search, so their UDNs are skipped;
        // a timeout makes poll return null, which ends the loop and makes the assertion below
        // fail.
        while ((udn = added.poll(20, TimeUnit.SECONDS)) != null && !udn.equals(renderer.getUDN())) {
        }
        assertEquals(renderer.getUDN(), udn);
        // Looks the device up by UDN in the player's cache, which the listener's deviceAdded call
        // shows has been filled.
        return player.getDevice(udn);
    }

    @Test
    public void startsStopsAndRestarts() throws Exception {
        assertFalse(player.isRunning());
        assertTrue(player.start());
        // A second start on a running player must still report success, and so must the stop of an
        // already stopped player at the end.
        assertTrue(player.start());
        assertTrue(player.isRunning());
        assertTrue(player.restart());
        assertTrue(player.isRunning());

        // the app's handlers get the uploaded part of a multipart request
        BlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
        HttpRequestHandlerResolver resolver = new HttpRequestHandlerResolver();
        // The body below has two parts, the form field title=clip and the file a.txt; the expected
        // upload is only "file bytes", so the form field must not reach the handler.
        resolver.register("/upload", (request, response, context) -> uploads.add(
                EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity())));
        // Set after restart, so the resolver has to take effect on a server that is already
        // running.
        player.setHandlerResolver(resolver);
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:"
                + player.getControlpoint().getHTTPPort() + "/upload").openConnection();
        post.setDoOutput(true);
        // The boundary XyZ must match the delimiter lines in the body, which ends with the closing
        // delimiter --XyZ--.
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        post.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nclip\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nfile bytes\r\n--XyZ--\r\n").getBytes("UTF-8"));
        // Reading the response code sends the request and waits for the server's reply.
        assertEquals(200, post.getResponseCode());
        assertEquals("file bytes", uploads.poll(20, TimeUnit.SECONDS));

        assertTrue(player.stop());
        assertFalse(player.isRunning());
        assertTrue(player.stop());
    }

    @Test
    public void findsAndLosesTheRenderer() throws Exception {
        assertTrue(player.start());
        assertTrue(renderer.start());
        Device device = find();
        assertEquals("Renderer", device.getFriendlyName());

        // Converts the cached Device into a parcelable DeviceItem; icon URLs are resolved against
        // the renderer's own HTTP port on the loopback address.
        DeviceItem item = DeviceEntityUtils.getDeviceItem(device);
        String base = "http://127.0.0.1:" + renderer.getHTTPPort();
        assertEquals(base + "/icon.png", item.getIconURL());
        assertEquals(base + "/icon.png", item.getLargestIconURL());
        assertEquals("127.0.0.1", item.getAddress());
        assertEquals(renderer.getHTTPPort(), item.getPort());
        assertTrue(item.isLocalDevice());
        assertEquals(device, player.getDevice(item));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is rewound to 0 before CREATOR
        // reads the data back.
        parcel.setDataPosition(0);
        DeviceItem copy = DeviceItem.CREATOR.createFromParcel(parcel);
        assertEquals(item.toString(), copy.toString());
        assertEquals(item.getIconURL(), copy.getIconURL());
        assertEquals(item.getPort(), copy.getPort());
        assertTrue(copy.isLocalDevice());

        player.removeAllDevice();
        assertNull(player.getDevice(item));
        // Once the cache is cleared, the renderer is only found again if a fresh search response
        // brings it back.
        find();
        renderer.stop();
        // Stopping the renderer must make the player call deviceRemoved and drop the renderer from
        // its cache.
        assertEquals(renderer.getUDN(), removed.poll(20, TimeUnit.SECONDS));
        assertNull(player.getDevice(item));
    }

    @Test
    public void receivesEventsWhileSubscribed() throws Exception {
        final BlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
        // Keeps the subscription id, variable name and value at indexes 0, 1 and 2; the sequence
        // number is dropped.
        player.addEventListener((uuid, seq, name, value) -> events.add(new String[] { uuid, name, value }));
        assertTrue(player.start());
        assertTrue(renderer.start());
        Service service = find().getService("urn:schemas-upnp-org:service:RenderingControl:1");

        player.subscribe(service, 300);
        // The first event after subscribing is the initial LastChange; its uuid is the
        // subscription id that later events are compared against.
        String[] initial = events.poll(20, TimeUnit.SECONDS);
        assertEquals("LastChange", initial[1]);
        // The event can arrive before isSubscribed reports true, so the state is polled for
        // instead of checked once.
        awaitSubscribed(service, true);
        String sid = initial[0];

        setVolume(service, "60");
        String[] change = events.poll(20, TimeUnit.SECONDS);
        assertEquals(sid, change[0]);
        // change[2] is passed as the failure message, so a failing run prints the whole LastChange
        // XML.
        assertTrue(change[2], change[2].contains("<Volume channel=\"Master\" val=\"60\"/>"));

        player.unsubscribe(service);
        awaitSubscribed(service, false);
        setVolume(service, "30");
        // the device sends events in order, so an event for the old subscription would come first
        player.subscribe(service, 300);
        String[] next = events.poll(20, TimeUnit.SECONDS);
        // The first event after resubscribing must carry a new subscription id, so nothing was
        // delivered under the old one.
        assertFalse(sid.equals(next[0]));
        assertEquals("LastChange", next[1]);
    }

    /**
     * Busy-waits, yielding the thread, for up to 20000 ms; if the state never changes, the final
     * assertion reports the timeout.
     */
    private void awaitSubscribed(Service service, boolean subscribed) {
        long deadline = System.currentTimeMillis() + 20000;
        while (player.isSubscribed(service) != subscribed && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        assertEquals(subscribed, player.isSubscribed(service));
    }

    private static void setVolume(Service service, String volume) {
        // Fills in the SetVolume arguments for instance 0 on the Master channel and asserts that
        // posting the action succeeds.
        Action action = service.getAction("SetVolume");
        action.setArgumentValue("InstanceID", "0");
        action.setArgumentValue("Channel", "Master");
        action.setArgumentValue("DesiredVolume", volume);
        assertTrue(new ActionRequest().post(action, false));
    }
}
