/*
 * Starts a MediaRenderer that drives a recording TestPlayer, reads the renderer's own device
 * description back over HTTP, and posts SOAP actions to it as a remote control point would. Each
 * test checks the status code the action returns and also the state the player recorded, so the
 * mapping between the 0..100 wire volume and the player's stream scale is checked from both ends.
 * setUp must start the renderer before its location URL can be fetched, and tearDown stops it
 * after each test.
 */
package com.dortenia.mediacenter.dlna.dmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The renderer's RenderingControl and RemoteControl answer SOAP actions and drive the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRendererTest {
    /** A player on Android's 0..15 volume scale that records what it is told. */
    public static class TestPlayer implements IPlayController {
        /**
         * Volatile so values written while the renderer serves an action are visible to the test
         * thread that asserts on them.
         */
        public volatile int volume = 5;
        public volatile boolean mute;
        public volatile TransformItem transform;

        /**
         * Stores the level exactly as given, which is already on the player's stream scale, and
         * always reports success; the tests check the stored level, not the return value.
         */
        public boolean adjustVolume(int volume) {
            this.volume = volume;
            return true;
        }

        public int getVolume() {
            return volume;
        }

        public boolean isMute() {
            return mute;
        }

        public boolean setMute(boolean mute) {
            this.mute = mute;
            return true;
        }

        /**
         * Keeps only the last transform applied, so the test can read back its name and value.
         */
        public boolean execTransform(TransformItem transformItem) {
            transform = transformItem;
            return true;
        }
    }

    private final TestPlayer player = new TestPlayer();
    private MediaRenderer renderer;
    private Device remote;

    @Before
    public void setUp() throws Exception {
        // The player is passed in directly, so every rendering call the renderer makes lands on
        // this TestPlayer.
        renderer = new MediaRenderer(new DLNAContext(RuntimeEnvironment.getApplication()), "Test Renderer", player);
        // Nothing below can work unless the renderer starts, so this fails the test at once if it
        // does not.
        assertTrue(renderer.start());
        // Parses the description served at the renderer's location, giving a Device whose services
        // and actions carry the control URLs that call() posts to.
        remote = new Device(UPnP.getXMLParser().parse(new URL(renderer.getLocation())), renderer.getLocation());
    }

    @After
    public void tearDown() {
        renderer.stop();
    }

    /** Posts an action of RenderingControl (or the given service) with name/value pairs. */
    private Action call(String service, String name, String... args) {
        Action action = remote.getService(service).getAction(name);
        // args holds name/value pairs, so an odd count makes args[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < args.length; i += 2) {
            action.setArgumentValue(args[i], args[i + 1]);
        }
        // A true return from post() means success and forces the status to 200; otherwise the code
        // the action's status already holds is kept, so tests can compare plain numbers.
        action.setStatus(new ActionRequest().post(action, false) ? 200 : action.getStatus().getCode(),
                action.getStatus().getDescription());
        return action;
    }

    private Action rc(String name, String... args) {
        return call("urn:schemas-upnp-org:service:RenderingControl", name, args);
    }

    @Test
    public void answersRenderingControlAndRemoteControl() {
        // Only one preset exists: ListPresets returns just its name, and SelectPreset refuses any
        // other name with 701.
        assertEquals("FactoryDefaults", rc("ListPresets", "InstanceID", "0").getArgumentValue("CurrentPresetNameList"));
        assertEquals(200, rc("SelectPreset", "InstanceID", "0", "PresetName", "FactoryDefaults").getStatus().getCode());
        assertEquals(701, rc("SelectPreset", "InstanceID", "0", "PresetName", "Other").getStatus().getCode());

        // 0..100 on the wire, 0..15 for the player
        assertEquals(200, rc("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "60").getStatus().getCode());
        // 60 of 100 scaled to 0..15 is 60 × 15 / 100 = 9, and GetVolume maps 9 back as 9 × 100 /
        // 15 = 60.
        assertEquals(9, player.volume);
        assertEquals("60", rc("GetVolume", "InstanceID", "0", "Channel", "Master").getArgumentValue("CurrentVolume"));
        // 101 is just past the 0..100 range and is refused with 402, as is any channel other than
        // Master.
        assertEquals(402, rc("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "101").getStatus().getCode());
        assertEquals(402, rc("GetVolume", "InstanceID", "0", "Channel", "LF").getStatus().getCode());
        // Only instance 0 exists, so instance 1 answers 702, while a non-numeric ID is refused
        // earlier as a bad argument with 402.
        assertEquals(702, rc("GetVolume", "InstanceID", "1", "Channel", "Master").getStatus().getCode());
        assertEquals(402, rc("GetVolume", "InstanceID", "x", "Channel", "Master").getStatus().getCode());

        assertEquals(200, rc("SetMute", "InstanceID", "0", "Channel", "Master", "DesiredMute", "true").getStatus().getCode());
        assertTrue(player.mute);
        // The boolean state variable reads back as "1", not "true"; an unparsable DesiredMute is
        // refused with 402.
        assertEquals("1", rc("GetMute", "InstanceID", "0", "Channel", "Master").getArgumentValue("CurrentMute"));
        assertEquals(402, rc("SetMute", "InstanceID", "0", "Channel", "Master", "DesiredMute", "maybe").getStatus().getCode());

        assertTrue(rc("X_GetAllowedTransforms", "InstanceID", "0").getArgumentValue("CurrentAllowedTransformSettings").contains("Zoom"));
        // X_GetAllAvailableTransforms takes no InstanceID, unlike the per-instance allowed list
        // above it.
        assertTrue(rc("X_GetAllAvailableTransforms").getArgumentValue("AllAllowedTransformSettings").contains("Volume"));
        // A TransformSettings document holding one Zoom entry; %s is the value to set.
        String zoom = "<TransformSettings><Transform name=\"Zoom\"><Value>%s</Value></Transform></TransformSettings>";
        assertEquals(200, rc("X_SetTransforms", "InstanceID", "0", "DesiredTransformValues", String.format(zoom, "120")).getStatus().getCode());
        // The XML is parsed into one TransformItem for the player, with the value kept as text.
        assertEquals("Zoom", player.transform.getName());
        assertEquals("120", player.transform.getValue());
        assertTrue(rc("X_GetTransforms", "InstanceID", "0").getArgumentValue("CurrentTransformValues").contains("120"));
        // 500 is refused where 120 was accepted; the test requires only a code other than 200, not
        // a particular one.
        assertFalse(rc("X_SetTransforms", "InstanceID", "0", "DesiredTransformValues", String.format(zoom, "500")).getStatus().getCode() == 200);

        // Press with the OK key answers 200; the player's state is not checked for it.
        assertEquals(200, call("urn:schemas-upnp-org:service:RemoteControl", "Press", "InstanceID", "0", "Key", "OK").getStatus().getCode());
    }

    @Test
    public void scalesVolumeByTheStreamMaximum() {
        // Robolectric's AudioManager shadow now reports a stream maximum of 20 instead of 15, so
        // the renderer's scale must come from the AudioManager rather than a constant.
        Shadows.shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE)).setStreamMaxVolume(20);
        assertEquals(200, rc("SetVolume", "InstanceID", "0", "Channel", "Master", "DesiredVolume", "60").getStatus().getCode());
        // 60 × 20 / 100 = 12 on the player's scale, and reading back gives 12 × 100 / 20 = 60.
        assertEquals(12, player.volume);
        assertEquals("60", rc("GetVolume", "InstanceID", "0", "Channel", "Master").getArgumentValue("CurrentVolume"));

        // a new subscriber is told the player's level on the same scale
        player.volume = 10;
        Service service = renderer.getService("urn:schemas-upnp-org:service:RenderingControl");
        StateVariable lastChange = service.getStateVariable("LastChange");
        // Firing the new-subscription callback by hand makes the renderer fill its state variables
        // from the player, so a level of 10 on a maximum of 20 is published as 10 × 100 / 20 = 50.
        lastChange.getEventListener().eventNewSubscriptionRecieved(lastChange);
        assertEquals("50", service.getStateVariable("Volume").getValue());
    }
}
