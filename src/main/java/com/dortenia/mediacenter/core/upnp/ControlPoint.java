/*
 * Ties together an HTTP server, SSDP sockets for search responses and notifications, and a task
 * manager for received packets. start() builds them in that order and undoes the server if the
 * sockets cannot open, and stop() takes them down. Tasks passed to ssdpRequestExecute run on the
 * SsdpTaskManager, and onTaskComplete updates the DeviceCache and calls the DeviceChangeListeners.
 * For GENA, the SID is kept on each Service, and NOTIFY requests arriving at EVENT_CALLBACK_PATH
 * are handed property by property to the EventListeners. setUrgentRequesting holds packet handling
 * back for up to five seconds.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.http.HttpRequestHandlerResolver;
import com.dortenia.mediacenter.core.http.IRequestExecutor;
import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpEventListener;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpMessage;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpNotifySocket;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpRequestTask;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpResponseDispatcher;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpSearchRequest;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpSearchResponseSocketList;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpTaskManager;
import com.dortenia.mediacenter.core.util.ListenerList;
import com.dortenia.mediacenter.core.xml.Node;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

/**
 * A UPnP control point: searches with SSDP, keeps the devices it finds in the DeviceCache, tells
 * its DeviceChangeListeners, subscribes to services and hands the events it receives on its HTTP
 * server to its EventListeners. Received SSDP packets run as tasks on an SsdpTaskManager, held back
 * while an urgent action request runs.
 */
public class ControlPoint implements IRequestExecutor, SsdpEventListener {
    /**
     * This path appears both in the CALLBACK header sent by subscribe and in the registration made
     * by the constructor, so the two must match.
     */
    public static final String EVENT_CALLBACK_PATH = "/eventSub";

    /**
     * This is the upper bound on how long one SSDP task waits for the urgent flag to clear.
     */
    private static final long URGENT_WAIT_MS = 5000;

    private final SsdpSearchResponseSocketList ssdpSearchResponseSocketList = new SsdpSearchResponseSocketList();

    private SsdpNotifySocket ssdpNotifySocket;

    private SsdpTaskManager ssdpTaskManager;

    private HTTPServer httpServer;

    private final HttpRequestHandlerResolver handlerResolver = new HttpRequestHandlerResolver();

    /**
     * Volatile because server threads read it on each request while setHandlerResolver can replace
     * it at any time.
     */
    private volatile HttpRequestHandlerResolver userHandlerResolver;

    private final ListenerList deviceChangeListeners = new ListenerList();

    private final ListenerList eventListeners = new ListenerList();

    /**
     * Serializes the cache check, the description fetch and the add, so concurrent packets for one
     * location fetch its description once. The network fetch runs while the lock is held.
     */
    private final Object deviceLock = new Object();

    /**
     * Monitor used for waiting on and signalling changes to urgentRequesting.
     */
    private final Object urgentLock = new Object();

    private volatile boolean urgentRequesting;

    private volatile boolean running;

    public ControlPoint() {
        // Registered in the constructor, so the callback handler exists from the first start
        // onward.
        handlerResolver.register(EVENT_CALLBACK_PATH, this::eventNotifyReceived);
    }

    /**
     * Registers a handler on the control point's HTTP server.
     */
    protected void registerHandler(String pattern, HttpRequestHandler handler) {
        // The resolver is consulted on each request, so a handler registered after start is found
        // by later requests.
        handlerResolver.register(pattern, handler);
    }

    public synchronized boolean start() {
        if (running) {
            // Calling start while running is a restart: everything is stopped and then rebuilt
            // with new sockets and a new server port.
            stop();
        }
        // The control point's own handlers are tried first, and the user's resolver is asked only
        // when they have none, so /eventSub always reaches eventNotifyReceived.
        httpServer = new HTTPServer(request -> {
            HttpRequestHandler handler = handlerResolver.lookup(request);
            HttpRequestHandlerResolver user = userHandlerResolver;
            return handler == null && user != null ? user.lookup(request) : handler;
        });
        // Returns before anything else is created, and running stays false.
        if (!httpServer.start()) {
            return false;
        }
        // Created before the sockets open, so tasks from the first packets have a manager to run
        // on.
        ssdpTaskManager = new SsdpTaskManager();
        if (!ssdpSearchResponseSocketList.open(this)) {
            // Undoes the server start when the search-response sockets cannot be opened.
            httpServer.stop();
            return false;
        }
        ssdpSearchResponseSocketList.start();
        ssdpNotifySocket = new SsdpNotifySocket(packet -> new SsdpResponseDispatcher(this, packet).dispatch());
        ssdpNotifySocket.start();
        // Set last, so after a failed start, stop() returns at once.
        running = true;
        return true;
    }

    public synchronized boolean stop() {
        if (!running) {
            return true;
        }
        // Cleared first so isRunning reports false during shutdown; the sockets stop before the
        // task manager and the server.
        running = false;
        ssdpNotifySocket.stop();
        ssdpSearchResponseSocketList.stop();
        ssdpTaskManager.stop();
        httpServer.stop();
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns 0 before the first start.
     */
    public int getHTTPPort() {
        return httpServer == null ? 0 : httpServer.getPort();
    }

    /**
     * Only the current server gets the interceptor: one added before start is dropped, and a
     * restart creates a server without it.
     */
    public void addRequestInterceptor(HttpRequestInterceptor interceptor) {
        if (httpServer != null) {
            httpServer.addRequestInterceptor(interceptor);
        }
    }

    /**
     * Requests that none of the control point's own handlers takes go to this resolver.
     */
    public void setHandlerResolver(HttpRequestHandlerResolver handlerResolver) {
        this.userHandlerResolver = handlerResolver;
    }

    public SsdpSearchResponseSocketList getSSDPSearchResponseSocketList() {
        return ssdpSearchResponseSocketList;
    }

    /**
     * Sends an M-SEARCH for the target; devices answer within mx seconds.
     */
    public void search(String target, int mx) {
        // Builds an SSDP M-SEARCH with MAN "ssdp:discover", MX and ST, and posts it through the
        // search-response sockets.
        SsdpMessage message = new SsdpMessage();
        message.setMethod("M-SEARCH");
        message.setHeader("MAN", "\"ssdp:discover\"");
        message.setHeader("MX", mx);
        message.setHeader("ST", target);
        ssdpSearchResponseSocketList.post(message);
    }

    public void setUrgentRequesting(boolean urgentRequesting) {
        // notifyAll wakes the tasks blocked in waitForUrgentRequest; they check the flag again and
        // keep waiting only while it is still set.
        synchronized (urgentLock) {
            this.urgentRequesting = urgentRequesting;
            urgentLock.notifyAll();
        }
    }

    @Override
    public void ssdpRequestExecute(SsdpRequestTask task) {
        // A local copy is taken because start replaces the field; before the first start it is
        // null and the task is dropped.
        SsdpTaskManager manager = ssdpTaskManager;
        if (manager != null) {
            manager.submit(task);
        }
    }

    /**
     * Adds the device a search response or alive notification names, fetching its description
     * once per location; a byebye removes it.
     */
    @Override
    public void onTaskComplete(SsdpSearchRequest packet) {
        // Waits before touching the cache, so device updates are held back while an urgent request
        // runs.
        waitForUrgentRequest();
        String udn = packet.getUDN();
        // Disabled packets and packets without a UDN are ignored.
        if (!packet.isEnabled() || udn == null) {
            return;
        }
        if (packet.isByeBye()) {
            // Removal listeners are called only when the cache actually held the device.
            Device removed = DeviceCache.getInstance().removeDevice(udn);
            if (removed != null) {
                for (Object listener : deviceChangeListeners.toArray()) {
                    ((DeviceChangeListener) listener).deviceRemoved(removed);
                }
            }
            return;
        }
        String location = packet.getLocation();
        // Only alive notifications and search responses that carry a location add devices; any
        // other notification subtype is ignored.
        if (location == null || !(packet.isAlive() || packet.isSearchResponse())) {
            return;
        }
        Device device;
        synchronized (deviceLock) {
            Device cached = DeviceCache.getInstance().getDeviceByUDN(udn);
            // The same UDN at the same location is skipped. A changed location fetches the
            // description again and adds a new Device.
            if (cached != null && location.equals(cached.getLocation())) {
                return;
            }
            try {
                Node root = UPnP.getXMLParser().parse(new URL(location));
                device = new Device(root, location);
            } catch (Exception e) {
                return;
            }
            // Records the local address the packet arrived on, which getInterfaceAddress returns
            // for remote devices.
            device.setInterfaceAddress(packet.getLocalAddress());
            DeviceCache.getInstance().addDevice(device);
        }
        // Listeners are called outside deviceLock, so a slow listener does not hold up the
        // handling of other packets.
        for (Object listener : deviceChangeListeners.toArray()) {
            ((DeviceChangeListener) listener).deviceAdded(device);
        }
    }

    /**
     * Waits at most URGENT_WAIT_MS in total: if the flag stays set, the task goes on after about
     * 5000 ms anyway. The remaining time is recomputed on each pass, and Math.max keeps it at
     * least 1, because wait(0) would never time out. An interrupt makes it return at once.
     */
    private void waitForUrgentRequest() {
        synchronized (urgentLock) {
            long deadline = System.currentTimeMillis() + URGENT_WAIT_MS;
            while (urgentRequesting && System.currentTimeMillis() < deadline) {
                try {
                    urgentLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceChangeListeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        deviceChangeListeners.remove(listener);
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    // GENA

    /**
     * Subscribes to the service's events, or renews the subscription it already has. A timeout
     * of -1 asks for an infinite one.
     */
    public boolean subscribe(Service service, long timeout) {
        // The event URL is resolved against the device's URLBase or location.
        String url = service.getDevice().getAbsoluteURL(service.getEventSubURL());
        HTTPRequest request = new HTTPRequest();
        request.setMethod("SUBSCRIBE");
        request.setURI(url, true);
        // A renewal sends only the SID, while a new subscription sends CALLBACK and NT instead.
        if (service.getSID() != null) {
            request.setHeader("SID", service.getSID());
        } else {
            request.setHeader("CALLBACK", "<http://" + HostInterface.getFirstUsableAddress() + ":" + getHTTPPort()
                    + EVENT_CALLBACK_PATH + ">");
            request.setHeader("NT", "upnp:event");
        }
        // A timeout of -1 is sent as "Second-infinite", and 1800 as "Second-1800".
        request.setHeader("TIMEOUT", timeout < 0 ? "Second-infinite" : "Second-" + timeout);
        HTTPResponse response = request.post(HTTP.getHost(url), HTTP.getPort(url));
        if (!response.isSuccessful()) {
            // A failed request, renewals included, clears the SID, so the next call starts a new
            // subscription.
            service.setSID(null);
            return false;
        }
        // Whatever SID the device returns is stored, and later renewals send it.
        service.setSID(response.getHeaderValue("SID"));
        return true;
    }

    public boolean unsubscribe(Service service) {
        String sid = service.getSID();
        if (sid == null) {
            // Without a SID, no request is sent.
            return false;
        }
        String url = service.getDevice().getAbsoluteURL(service.getEventSubURL());
        HTTPRequest request = new HTTPRequest();
        request.setMethod("UNSUBSCRIBE");
        request.setURI(url, true);
        request.setHeader("SID", sid);
        // cleared once the device has answered, so isSubscribed stays true until it sends no more
        boolean unsubscribed = request.post(HTTP.getHost(url), HTTP.getPort(url)).isSuccessful();
        // The SID is cleared whatever the device answered.
        service.setSID(null);
        return unsubscribed;
    }

    public boolean isSubscribed(Service service) {
        return service.getSID() != null;
    }

    /**
     * A NOTIFY from a device: each property goes to every EventListener.
     */
    private void eventNotifyReceived(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        if (!"NOTIFY".equals(request.getRequestLine().getMethod()) || !(request instanceof HttpEntityEnclosingRequest)) {
            // Methods other than NOTIFY, and requests without a body, get 405.
            response.setStatusCode(405);
            return;
        }
        // A missing SID becomes "". A missing or non-numeric SEQ becomes 0, because the
        // RuntimeException catch also covers the absent header.
        String sid = request.getFirstHeader("SID") == null ? "" : request.getFirstHeader("SID").getValue();
        long seq;
        try {
            seq = Long.parseLong(request.getFirstHeader("SEQ").getValue().trim());
        } catch (RuntimeException e) {
            seq = 0;
        }
        Node propertySet;
        try {
            // The body is decoded as UTF-8; when it cannot be parsed, the reply is 400 and no
            // listener is called.
            propertySet = UPnP.getXMLParser().parse(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), "UTF-8"));
        } catch (Exception e) {
            response.setStatusCode(400);
            return;
        }
        // Each child of the root is a property, and each of its children is one variable. A
        // property holding <Volume>10</Volume> calls every listener with "Volume" and "10".
        for (int i = 0; i < propertySet.getNNodes(); i++) {
            Node property = propertySet.getNode(i);
            for (int j = 0; j < property.getNNodes(); j++) {
                for (Object listener : eventListeners.toArray()) {
                    ((EventListener) listener).eventNotifyReceived(sid, seq, property.getNode(j).getName(),
                            property.getNode(j).getValue());
                }
            }
        }
        // Sent once every listener has returned.
        response.setStatusCode(200);
    }
}
