/*
 * Represents a UPnP root device, built from its description tree, with one Service made for each
 * entry in serviceList. The public constructor marks a device found on the network and keeps its
 * location. The protected one parses description XML for a device hosted here and routes every
 * unclaimed path to handleRequest. start() runs the HTTP server, sets the location from the host
 * address and port, starts the service controls, listens for M-SEARCH and sends ssdp:alive for
 * each target. stop() sends ssdp:byebye, closes the sockets, drops subscribers and stops the
 * controls and the server. handleRequest chooses by method and path among the description, the
 * icons, the SCPDs, SOAP control and GENA.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.http.HTTPPacket;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.http.HttpRequestHandlerResolver;
import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.upnp.event.Subscriber;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpMessage;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpHeaderMessage;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpNotifySocket;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpSearchRequest;
import com.dortenia.mediacenter.core.upnp.ssdp.SsdpSocketBase;
import com.dortenia.mediacenter.core.util.DateUtils;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

/**
 * A UPnP root device. One found on the network is built from its description and location. A
 * device hosted here is built from its description XML; start() serves the description, SCPDs,
 * SOAP control and event subscriptions over HTTP, and announces the device over SSDP until stop().
 */
public class Device {
    public static final String DESCRIPTION_PATH = "/description.xml";

    private Node rootNode;

    /**
     * The <device> child of the root; the getters assume it exists.
     */
    private Node deviceNode;

    private String location;

    private String interfaceAddress;

    /**
     * Fixed by whichever constructor built the device.
     */
    private final boolean remote;

    private final List<Service> serviceList = new ArrayList<Service>();

    private DLNAContext dlnaContext;

    /**
     * For a hosted device, "*" routes to handleRequest, and more specific patterns registered here
     * win over it. A remote device registers nothing.
     */
    private final HttpRequestHandlerResolver handlerResolver = new HttpRequestHandlerResolver();

    private HTTPServer httpServer;

    private SsdpSocketBase ssdpSocket;

    private SsdpNotifySocket ssdpNotifySocket;

    private volatile boolean running;

    public Device(Node rootNode, String location) {
        this.remote = true;
        this.location = location;
        setRootNode(rootNode);
    }

    protected Device(String description) throws InvalidDescriptionException {
        this.remote = false;
        try {
            setRootNode(UPnP.getXMLParser().parse(description));
        } catch (ParserException e) {
            throw new InvalidDescriptionException(e);
        }
        // Catch-all for paths that no other registered handler takes.
        handlerResolver.register("*", this::handleRequest);
    }

    private void setRootNode(Node rootNode) {
        this.rootNode = rootNode;
        this.deviceNode = rootNode.getNode("device");
        // A missing device or serviceList node gives no services; otherwise services keep
        // description order.
        Node list = deviceNode == null ? null : deviceNode.getNode("serviceList");
        for (int i = 0; list != null && i < list.getNNodes(); i++) {
            serviceList.add(new Service(this, list.getNode(i)));
        }
    }

    public boolean isRemote() {
        return remote;
    }

    public String getDeviceType() {
        return deviceNode.getNodeValue("deviceType");
    }

    public String getFriendlyName() {
        return deviceNode.getNodeValue("friendlyName");
    }

    public String getManufacture() {
        return deviceNode.getNodeValue("manufacturer");
    }

    public String getModelDescription() {
        return deviceNode.getNodeValue("modelDescription");
    }

    public String getModelName() {
        return deviceNode.getNodeValue("modelName");
    }

    public String getModelNumber() {
        return deviceNode.getNodeValue("modelNumber");
    }

    public String getModelURL() {
        return deviceNode.getNodeValue("modelURL");
    }

    public String getUDN() {
        return deviceNode.getNodeValue("UDN");
    }

    public IconList getIconList() {
        // Builds a new list from iconList on each call.
        IconList icons = new IconList();
        Node list = deviceNode.getNode("iconList");
        for (int i = 0; list != null && i < list.getNNodes(); i++) {
            icons.add(new Icon(list.getNode(i)));
        }
        return icons;
    }

    /**
     * The URL of the description; for a device hosted here, set once it is started.
     */
    public String getLocation() {
        return location;
    }

    /**
     * The address of this machine through which the device is reached.
     */
    public String getInterfaceAddress() {
        // A hosted device reports the current host address on each call. A remote one reports what
        // setInterfaceAddress stored, which is null until then.
        return remote ? interfaceAddress : HostInterface.getFirstUsableAddress();
    }

    public void setInterfaceAddress(String interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    /**
     * Resolves a URL of the description against its URLBase, or else its location.
     */
    public String getAbsoluteURL(String url) {
        if (url == null) {
            return null;
        }
        // An empty URLBase falls back to the location. With a location ending in /dev/desc.xml,
        // "ctl" resolves to /dev/ctl and "/ctl" to /ctl.
        String base = rootNode.getNodeValue("URLBase");
        try {
            return new URL(new URL(base.length() > 0 ? base : location), url).toString();
        } catch (MalformedURLException e) {
            // When the base or the URL is malformed, the URL is returned unchanged.
            return url;
        }
    }

    /**
     * Finds a service by its type or id; a type given without its version matches any version.
     */
    public Service getService(String type) {
        for (Service service : serviceList) {
            String serviceType = service.getServiceType();
            // Returns the first match in description order. The prefix test lets
            // urn:schemas-upnp-org:service:AVTransport match AVTransport:1, but not a longer name
            // that merely begins the same way.
            if (type.equals(serviceType) || type.equals(service.getServiceID())
                    || serviceType.startsWith(type + ":")) {
                return service;
            }
        }
        return null;
    }

    public DLNAContext getDLNAContext() {
        return dlnaContext;
    }

    public void setDLNAContext(DLNAContext dlnaContext) {
        this.dlnaContext = dlnaContext;
    }

    /**
     * Gives the service of that type its control, which loads the SCPD.
     */
    public void addServiceControl(String serviceType, IServiceControl control) throws InvalidDescriptionException {
        // A service of that type must exist; the control is attached before initialize runs on it.
        Service service = getService(serviceType);
        service.setServiceControl(control);
        control.initialize(service);
    }

    /**
     * Handlers registered here take the paths they name; the rest is the device's own.
     */
    public HttpRequestHandlerResolver getHttpRequestHandlerResolver() {
        return handlerResolver;
    }

    public int getHTTPPort() {
        return httpServer == null ? 0 : httpServer.getPort();
    }

    public synchronized boolean start() {
        // A second start while running returns true and changes nothing.
        if (running) {
            return true;
        }
        httpServer = new HTTPServer(handlerResolver);
        if (!httpServer.start()) {
            return false;
        }
        // Set only once the server has a port, and before announce, because the alive messages and
        // search replies carry it.
        location = "http://" + HostInterface.getFirstUsableAddress() + ":" + httpServer.getPort() + DESCRIPTION_PATH;
        for (Service service : serviceList) {
            if (service.getServiceControl() != null) {
                // Service controls start before the device is announced.
                service.getServiceControl().start();
            }
        }
        ssdpSocket = new SsdpSocketBase();
        // The listener starts before running is set, so searches arriving in between are dropped
        // by the running check.
        ssdpNotifySocket = new SsdpNotifySocket(this::deviceSearchReceived);
        ssdpNotifySocket.start();
        running = true;
        announce("ssdp:alive");
        return true;
    }

    public synchronized boolean stop() {
        if (!running) {
            return true;
        }
        // ssdp:byebye goes out while the socket is still open, before running is cleared and the
        // socket is closed.
        announce("ssdp:byebye");
        running = false;
        ssdpNotifySocket.stop();
        ssdpSocket.close();
        for (Service service : serviceList) {
            // Subscribers are dropped while the server is still up, so that the server is the last
            // thing stopped.
            service.removeAllSubscribers();
            if (service.getServiceControl() != null) {
                service.getServiceControl().stop();
            }
        }
        httpServer.stop();
        return true;
    }

    // SSDP

    /**
     * The notification types of this device with their USNs.
     */
    private List<String[]> getNotifyTargets() {
        // Lists the root device, the UDN, the device type and each service type, so a device with
        // two services has five targets. The USNs take the form udn::type, except for the UDN
        // entry, which is the UDN alone.
        List<String[]> targets = new ArrayList<String[]>();
        String udn = getUDN();
        targets.add(new String[] { UPnP.ROOT_DEVICE, udn + "::" + UPnP.ROOT_DEVICE });
        targets.add(new String[] { udn, udn });
        targets.add(new String[] { getDeviceType(), udn + "::" + getDeviceType() });
        for (Service service : serviceList) {
            targets.add(new String[] { service.getServiceType(), udn + "::" + service.getServiceType() });
        }
        return targets;
    }

    private void announce(String nts) {
        for (String[] target : getNotifyTargets()) {
            SsdpMessage message = new SsdpMessage();
            // CACHE-CONTROL goes on both alive and byebye messages, but LOCATION only on alive
            // ones.
            message.setHeader("CACHE-CONTROL", "max-age=" + UPnP.DEFAULT_LEASE_TIME);
            if ("ssdp:alive".equals(nts)) {
                message.setHeader("LOCATION", location);
            }
            message.setHeader("NT", target[0]);
            message.setHeader("NTS", nts);
            message.setHeader("SERVER", UPnP.getServerName());
            message.setUSN(target[1]);
            // Each target is sent as its own message to UPnP.SSDP_ADDRESS with the default TTL.
            ssdpSocket.search(UPnP.SSDP_ADDRESS, UPnP.DEFAULT_TTL, message.toString());
        }
    }

    /**
     * Answers an M-SEARCH for ssdp:all or one of this device's targets, straight to the searcher.
     */
    protected void deviceSearchReceived(SsdpSearchRequest packet) {
        // Packets received after stop, and anything other than an M-SEARCH, are ignored.
        if (!running || !packet.isMSearch()) {
            return;
        }
        String st = packet.getST();
        for (String[] target : getNotifyTargets()) {
            // ssdp:all gets one reply per target, while a specific ST, the UDN included, gets only
            // the reply for the matching target.
            if ("ssdp:all".equals(st) || target[0].equals(st)) {
                SsdpHeaderMessage response = new SsdpHeaderMessage("HTTP/1.1 200 OK");
                response.setHeader("CACHE-CONTROL", "max-age=" + UPnP.DEFAULT_LEASE_TIME);
                response.setHeader("DATE", DateUtils.formatRFC1123(new Date()));
                response.setHeader("EXT", "");
                response.setHeader("LOCATION", location);
                response.setHeader("SERVER", UPnP.getServerName());
                response.setHeader("ST", target[0]);
                response.setHeader("USN", target[1]);
                // Replies go by unicast to the searcher's address and port.
                ssdpSocket.post(packet.getRemoteAddress(), packet.getRemotePort(), response.getHeader());
            }
        }
    }

    // HTTP

    private void handleRequest(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        String method = request.getRequestLine().getMethod();
        String path = request.getRequestLine().getUri();
        // The query string is removed before the path is matched.
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        if ("GET".equals(method) && DESCRIPTION_PATH.equals(path)) {
            // The description is served from the parsed tree with an XML declaration prepended.
            response.setEntity(new StringEntity(XML.XML_DECLARATION + rootNode.toString(), ContentType.TEXT_XML.withCharset("UTF-8")));
            return;
        }
        for (Icon icon : getIconList()) {
            // Icons are loaded from the classpath under the config directory plus the icon's URL.
            // When no such resource exists, the path falls through to the services and then to
            // 404.
            InputStream in = "GET".equals(method) && path.equals(icon.getURL())
                    ? getClass().getResourceAsStream("/com/dortenia/mediacenter/core/config" + icon.getURL()) : null;
            if (in != null) {
                try {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    // Reads the resource into memory, with Long.MAX_VALUE passed as the limit.
                    HTTPPacket.copy(in, content, Long.MAX_VALUE);
                    response.setEntity(new ByteArrayEntity(content.toByteArray(), ContentType.create(icon.getMimeType())));
                } finally {
                    // The stream is closed even when the copy throws.
                    in.close();
                }
                return;
            }
        }
        for (Service service : serviceList) {
            // The SCPD is served only once it has been loaded. Within each service, the SCPD,
            // control and event URLs are checked before moving on to the next service.
            if ("GET".equals(method) && path.equals(service.getSCPDURL()) && service.getSCPDNode() != null) {
                response.setEntity(new StringEntity(XML.XML_DECLARATION + service.getSCPDNode().toString(),
                        ContentType.TEXT_XML.withCharset("UTF-8")));
                return;
            }
            if ("POST".equals(method) && path.equals(service.getControlURL())) {
                handleControl(service, request, response, context);
                return;
            }
            // Matched for any method, and handleSubscription sorts out which method was used.
            if (path.equals(service.getEventSubURL())) {
                handleSubscription(service, method, request, response, context);
                return;
            }
        }
        // A path that nothing matched gets 404.
        response.setStatusCode(404);
    }

    /**
     * Runs a SOAP action through the service's control: its result decides between the output
     * arguments and the UPnP error, and actionControlResponsed follows once the reply is sent.
     */
    private void handleControl(Service service, HttpRequest request, HttpResponse response, HttpContext context)
            throws IOException {
        // The request is cast as one with a body; any POST to a control URL is expected to have
        // one.
        String envelope = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity(), "UTF-8");
        Node body = ActionRequest.getBody(envelope);
        // The first child of the SOAP Body is the action element, and its local name picks the
        // Action, so <u:Play> selects "Play".
        Node actionNode = body == null || body.getNNodes() == 0 ? null : body.getNode(0);
        final Action action = actionNode == null ? null : service.getAction(UPnP.localName(actionNode.getName()));
        final IServiceControl control = service.getServiceControl();
        if (action == null || control == null) {
            // An unknown action, or a service without a control, gets 500 with UPnP error 401.
            setSOAPResponse(response, 500, ActionRequest.createFault(401, "Invalid Action"));
            return;
        }
        // Only in-direction arguments named in the request are set, and other elements are
        // ignored.
        for (int i = 0; i < actionNode.getNNodes(); i++) {
            Argument argument = action.getArgument(UPnP.localName(actionNode.getNode(i).getName()));
            if (argument != null && argument.isInDirection()) {
                argument.setValue(actionNode.getNode(i).getValue());
            }
        }
        // The local address and port of the connection the request came in on are passed to the
        // control inside the ActionRequest.
        HttpInetConnection connection = (HttpInetConnection) context.getAttribute(HttpCoreContext.HTTP_CONNECTION);
        final ActionRequest actionRequest = new ActionRequest(connection.getLocalAddress().getHostAddress(),
                connection.getLocalPort());
        boolean success;
        try {
            success = control.actionControlReceived(actionRequest, action);
        } catch (RuntimeException e) {
            // An exception in the control is reported as a failed action.
            success = false;
        }
        if (success) {
            setSOAPResponse(response, 200, ActionRequest.createEnvelope(
                    ActionRequest.createActionBody(action, action.getOutputArgumentList(), "Response")));
        } else {
            UPnPStatus status = action.getStatus();
            // A status code of 0 means the control set none, which becomes 501 "Action Failed";
            // any other code is sent with its description.
            setSOAPResponse(response, 500, status.getCode() == 0 ? ActionRequest.createFault(501, "Action Failed")
                    : ActionRequest.createFault(status.getCode(), status.getDescription()));
        }
        // HTTPServer runs this after the reply has been sent, so actionControlResponsed sees the
        // finished exchange.
        context.setAttribute(HTTPServer.AFTER_RESPONSE, (Runnable) () -> control.actionControlResponsed(actionRequest, action));
    }

    private static void setSOAPResponse(HttpResponse response, int status, String envelope) {
        response.setStatusCode(status);
        response.setHeader("EXT", "");
        response.setEntity(new StringEntity(envelope, ContentType.TEXT_XML.withCharset("UTF-8")));
    }

    /**
     * GENA: SUBSCRIBE (new or renewal) and UNSUBSCRIBE. A new subscriber gets its initial event
     * after the reply.
     */
    private void handleSubscription(final Service service, String method, HttpRequest request,
            HttpResponse response, HttpContext context) {
        // Null when the request has no SID header.
        String sid = request.getFirstHeader("SID") == null ? null : request.getFirstHeader("SID").getValue();
        if ("UNSUBSCRIBE".equals(method)) {
            Subscriber subscriber = service.getSubscriber(sid);
            if (subscriber != null) {
                service.removeSubscriber(subscriber);
            }
            // An unknown SID gets 412, and a known one is removed and gets 200.
            response.setStatusCode(subscriber == null ? 412 : 200);
            return;
        }
        if (!"SUBSCRIBE".equals(method)) {
            response.setStatusCode(405);
            return;
        }
        // Parsed here so that both renewal and new subscriptions use it.
        long timeout = parseTimeout(request.getFirstHeader("TIMEOUT") == null ? null
                : request.getFirstHeader("TIMEOUT").getValue());
        // A SID marks a renewal, which only ever extends an existing subscriber, so an unknown SID
        // gets 412.
        if (sid != null) {
            Subscriber subscriber = service.getSubscriber(sid);
            if (subscriber == null) {
                response.setStatusCode(412);
                return;
            }
            subscriber.renew(timeout);
            setSubscriptionResponse(response, subscriber);
            return;
        }
        String callback = request.getFirstHeader("CALLBACK") == null ? "" : request.getFirstHeader("CALLBACK").getValue();
        int start = callback.indexOf('<');
        int end = callback.indexOf('>', start + 1);
        if (start < 0 || end < 0) {
            response.setStatusCode(412);
            return;
        }
        final Subscriber subscriber = new Subscriber(callback.substring(start + 1, end), timeout);
        setSubscriptionResponse(response, subscriber);
        // The subscriber is added only after the reply, so its initial event follows the response
        // that carries the SID.
        context.setAttribute(HTTPServer.AFTER_RESPONSE, (Runnable) () -> service.addSubscriber(subscriber));
    }

    private static void setSubscriptionResponse(HttpResponse response, Subscriber subscriber) {
        response.setStatusCode(200);
        response.setHeader("SID", subscriber.getSID());
        // A timeout of -1 is written as "Second-infinite".
        response.setHeader("TIMEOUT", subscriber.getTimeout() < 0 ? "Second-infinite" : "Second-" + subscriber.getTimeout());
    }

    /**
     * "Second-1800" gives 1800, "Second-infinite" -1; the lease time when absent or unreadable.
     */
    public static long parseTimeout(String timeout) {
        // The prefix check is case-sensitive, so "second-1800" gives the lease time; substring(7)
        // removes the seven characters of "Second-".
        if (timeout == null || !timeout.startsWith("Second-")) {
            return UPnP.DEFAULT_LEASE_TIME;
        }
        String value = timeout.substring(7);
        if ("infinite".equalsIgnoreCase(value)) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return UPnP.DEFAULT_LEASE_TIME;
        }
    }
}
