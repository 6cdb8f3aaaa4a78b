/*
 * One transport's state lives in fields shared by the SSDP handler and the AVTransport action
 * handler. The synchronized helpers setURI, play and hold are the only writers of position and
 * playingSince. While PLAYING, the position is derived from the clock: the stored position plus
 * the milliseconds since playingSince. For example, playing from 2000 ms for 5 s and then pausing
 * stores 7000 ms. A successful fetch resets the track to 1, the position to 0 and the state to
 * STOPPED.
 */
package com.dortenia.mediacenter.stubs;

import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpSearchRequest;
import com.dortenia.mediacenter.core.util.DateUtils;

import java.io.InputStream;
import java.net.URL;

/**
 * STAND-IN: a plain media renderer with an AVTransport service, standing in for a renderer device
 * on the network (the project has no AVTransport of its own). Built on the project's Device: it
 * announces itself and answers SSDP searches on the host interface (127.0.0.1 in tests), and
 * answers SetAVTransportURI (fetching the URI), Play, Pause, Stop, Seek (REL_TIME), Next, Previous,
 * X_Exit, GetTransportInfo and GetPositionInfo with a real transport state and position, and the
 * X-SET-URI and X-PLAY requests sent to the SSDP group. Start it with new StubRenderer(name).start().
 */
public class StubRenderer extends Device {
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";

    private static final String[] ARGS = {
            "SetAVTransportURI", "InstanceID CurrentURI:AVTransportURI CurrentURIMetaData:AVTransportURIMetaData",
            "Play", "InstanceID Speed:TransportPlaySpeed", "Pause", "InstanceID", "Stop", "InstanceID",
            "Seek", "InstanceID Unit:A_ARG_TYPE_SeekMode Target:A_ARG_TYPE_SeekTarget", "Next", "InstanceID",
            "Previous", "InstanceID", "X_Exit", "InstanceID",
            "GetTransportInfo", "InstanceID >CurrentTransportState:TransportState >CurrentTransportStatus:TransportStatus"
                    + " >CurrentSpeed:TransportPlaySpeed",
            "GetPositionInfo", "InstanceID >Track:CurrentTrack >TrackDuration:CurrentTrackDuration"
                    + " >TrackMetaData:AVTransportURIMetaData >TrackURI:AVTransportURI >RelTime:RelativeTimePosition"
                    + " >AbsTime:RelativeTimePosition >RelCount:A_ARG_TYPE_Count >AbsCount:A_ARG_TYPE_Count" };

    private volatile String state = "NO_MEDIA_PRESENT";

    private volatile String uri = "";

    private volatile String metaData = "";

    private volatile int track;

    private volatile long fetchedBytes = -1;

    private long position;

    private long playingSince;

    public StubRenderer(String friendlyName) throws InvalidDescriptionException {
        super("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>" + friendlyName
                + "</friendlyName><manufacturer>stub</manufacturer><modelName>StubRenderer</modelName><UDN>"
                + UPnP.createUUID() + "</UDN><serviceList><service><serviceType>" + AVT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>/AVTransport/control</controlURL><eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList></device></root>");
        addServiceControl(AVT, new AVTransport());
    }

    public String getTransportState() {
        return state;
    }

    public String getURI() {
        return uri;
    }

    /** Bytes read from the last URI set, -1 when it could not be fetched. */
    public long getFetchedBytes() {
        return fetchedBytes;
    }

    /** X-SET-URI carries the URI in its request line and this renderer's UDN as USN; X-PLAY is for all. */
    @Override
    protected void deviceSearchReceived(SsdpSearchRequest packet) {
        if ("X-SET-URI".equals(packet.getMethod()) && getUDN().equals(packet.getUSN())) {
            setURI(packet.getURI(), "");
        } else if ("X-PLAY".equals(packet.getMethod())) {
            play();
        } else {
            super.deviceSearchReceived(packet);
        }
    }

    private synchronized boolean setURI(String newURI, String newMetaData) {
        long read = 0;
        try (InputStream in = new URL(newURI).openStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                read += n;
            }
        } catch (Exception e) {
            fetchedBytes = -1;
            return false;
        }
        fetchedBytes = read;
        uri = newURI;
        metaData = newMetaData;
        track = 1;
        position = 0;
        state = "STOPPED";
        return true;
    }

    private synchronized void play() {
        if (!"PLAYING".equals(state) && uri.length() > 0) {
            playingSince = System.currentTimeMillis();
            state = "PLAYING";
        }
    }

    private synchronized long position() {
        return "PLAYING".equals(state) ? position + System.currentTimeMillis() - playingSince : position;
    }

    private synchronized void hold(String newState, long newPosition) {
        position = newPosition;
        playingSince = System.currentTimeMillis();
        state = newState;
    }

    /** The AVTransport service: its SCPD and its actions on this renderer. */
    private class AVTransport implements IServiceControl {
        /** The SCPD, built from ARGS: "Name:RelatedVariable", a leading '>' marks an output. */
        @Override
        public void initialize(Service service) throws InvalidDescriptionException {
            StringBuilder scpd = new StringBuilder("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
            StringBuilder variables = new StringBuilder();
            for (int i = 0; i < ARGS.length; i += 2) {
                scpd.append("<action><name>").append(ARGS[i]).append("</name><argumentList>");
                for (String arg : ARGS[i + 1].split(" ")) {
                    boolean out = arg.startsWith(">");
                    String[] names = (out ? arg.substring(1) : arg).split(":");
                    String variable = names.length > 1 ? names[1] : "A_ARG_TYPE_" + names[0];
                    scpd.append("<argument><name>").append(names[0]).append("</name><direction>").append(out ? "out" : "in")
                            .append("</direction><relatedStateVariable>").append(variable).append("</relatedStateVariable></argument>");
                    if (variables.indexOf("<name>" + variable + "<") < 0) {
                        variables.append("<stateVariable sendEvents=\"no\"><name>").append(variable)
                                .append("</name><dataType>string</dataType></stateVariable>");
                    }
                }
                scpd.append("</argumentList></action>");
            }
            service.loadSCPD(scpd.append("</actionList><serviceStateTable>").append(variables)
                    .append("</serviceStateTable></scpd>").toString());
        }

        @Override
        public boolean actionControlReceived(ActionRequest request, Action action) {
            String name = action.getName();
            if (!"0".equals(action.getArgumentValue("InstanceID"))) {
                action.setStatus(718, "Invalid InstanceID");
                return false;
            }
            if (!"SetAVTransportURI".equals(name) && !name.startsWith("Get") && uri.length() == 0) {
                action.setStatus(701, "Transition not available");
                return false;
            }
            switch (name) {
            case "SetAVTransportURI":
                if (setURI(action.getArgumentValue("CurrentURI"), action.getArgumentValue("CurrentURIMetaData"))) {
                    return true;
                }
                action.setStatus(716, "Resource not found");
                return false;
            case "Play":
                // The Speed argument is ignored here, so play always runs at normal rate, whereas
                // a real renderer checks the requested speed.
                play();
                return true;
            case "Pause":
                hold("PAUSED_PLAYBACK", position());
                return true;
            case "Stop":
                hold("STOPPED", 0);
                return true;
            case "Seek":
                Integer seconds = DateUtils.timeToSeconds(action.getArgumentValue("Target"));
                if (!"REL_TIME".equals(action.getArgumentValue("Unit")) || seconds == null) {
                    action.setStatus(710, "Seek mode not supported");
                    return false;
                }
                hold(state, seconds * 1000L);
                return true;
            case "Next":
            case "Previous":
                track = Math.max(1, track + ("Next".equals(name) ? 1 : -1));
                hold(state, 0);
                return true;
            case "X_Exit":
                hold("NO_MEDIA_PRESENT", 0);
                uri = "";
                return true;
            case "GetTransportInfo":
                action.setArgumentValue("CurrentTransportState", state);
                // Status and speed are fixed at OK and 1 here, even after a failed fetch, where a
                // real renderer reports its actual status and speed.
                action.setArgumentValue("CurrentTransportStatus", "OK");
                action.setArgumentValue("CurrentSpeed", "1");
                return true;
            default: // GetPositionInfo
                String time = DateUtils.timeToHHMMSS(position()).replaceFirst("^0", "");
                action.setArgumentValue("Track", track);
                // TrackDuration is fixed at 0:00:00 whatever was fetched, where a real renderer
                // reports the length of the media it holds.
                action.setArgumentValue("TrackDuration", "0:00:00");
                action.setArgumentValue("TrackMetaData", metaData);
                action.setArgumentValue("TrackURI", uri);
                action.setArgumentValue("RelTime", time);
                action.setArgumentValue("AbsTime", time);
                action.setArgumentValue("RelCount", Integer.MAX_VALUE);
                action.setArgumentValue("AbsCount", Integer.MAX_VALUE);
                return true;
            }
        }

        @Override
        public boolean actionControlResponsed(ActionRequest request, Action action) {
            return true;
        }

        @Override
        public boolean queryControlReceived(StateVariable stateVariable) {
            return false;
        }

        @Override
        public boolean start() {
            return true;
        }

        @Override
        public boolean stop() {
            return true;
        }
    }
}
