/*
 * Builds SOAP envelopes and carries action calls over HTTP. On a control point, post fills the
 * request from the action's service: the control URL made absolute by the device, a SOAPACTION
 * header and an envelope of input arguments. The inherited post sends it, and the Body of the
 * reply becomes either output argument values or the action's status. The static helpers build
 * envelopes, action elements and faults, and getBody reads a reply back. On a device, the
 * two-argument constructor records the local address and port the request arrived on.
 */
package com.dortenia.mediacenter.core.upnp.control;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Argument;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;

import java.util.List;

/**
 * A SOAP action request. On a control point it posts actions to a device, keeping its connection
 * between posts when asked to; on a device it tells the action which local address and port the
 * request came in on.
 */
public class ActionRequest extends HTTPRequest {
    private String localAddress;

    private int localPort;

    public ActionRequest() {
        setMethod("POST");
    }

    public ActionRequest(String localAddress, int localPort) {
        this();
        this.localAddress = localAddress;
        this.localPort = localPort;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * Sends the action's input arguments. On success the output arguments are filled; otherwise
     * the action's status holds the UPnP error (or the HTTP status when the device sent none).
     */
    public boolean post(Action action, boolean keepAlive) {
        Service service = action.getService();
        String url = service.getDevice().getAbsoluteURL(service.getControlURL());
        setURI(url, true);
        setHeader(HTTP.CONTENT_TYPE, XML.DEFAULT_CONTENT_TYPE);
        // The value is quoted, so ContentDirectory's Browse gives
        // "urn:schemas-upnp-org:service:ContentDirectory:1#Browse" including the quotes.
        setHeader("SOAPACTION", "\"" + service.getServiceType() + "#" + action.getName() + "\"");
        // An empty suffix names the element after the action itself, such as u:Browse.
        setContent(createEnvelope(createActionBody(action, action.getInputArgumentList(), "")));
        // Host and port come from the same absolute URL, and keepAlive is passed on unchanged.
        HTTPResponse response = post(HTTP.getHost(url), HTTP.getPort(url), keepAlive);
        // A reply that fails to parse gives a null body, which then counts as a failure below.
        Node body = getBody(response.getContentString());
        // Success needs HTTP 200 and a Body with at least one child. That first child is the
        // response element, and its children are the output arguments.
        if (response.getStatusCode() == 200 && body != null && body.getNNodes() > 0) {
            Node result = body.getNode(0);
            for (int i = 0; i < result.getNNodes(); i++) {
                // A child's prefix is dropped before the name is used, so both "u:Result" and
                // "Result" set the argument named Result.
                action.setArgumentValue(UPnP.localName(result.getNode(i).getName()), result.getNode(i).getValue());
            }
            return true;
        }
        // Each element is matched by the end of its name, so prefixed forms such as s:Fault are
        // accepted. A null at any step leaves error null.
        Node fault = body == null ? null : body.getNodeEndsWith("Fault");
        Node detail = fault == null ? null : fault.getNodeEndsWith("detail");
        Node error = detail == null ? null : detail.getNodeEndsWith("UPnPError");
        if (error != null) {
            // An errorCode that cannot be parsed falls back to the HTTP status passed in, such as
            // 500.
            action.setStatus(StringUtils.parseInt(error.getNodeValue("errorCode"), response.getStatusCode()),
                    error.getNodeValue("errorDescription"));
        } else {
            // A reply without a UPnPError, such as a 404, sets status 404 with "HTTP 404". A 200
            // reply with an empty Body ends here as well, with status 200.
            action.setStatus(response.getStatusCode(), "HTTP " + response.getStatusCode());
        }
        return false;
    }

    /**
     * The Body element of a SOAP envelope, or null.
     */
    public static Node getBody(String envelope) {
        try {
            Node root = UPnP.getXMLParser().parse(envelope);
            // A root that comes back null also gives null, the same as a parse error.
            return root == null ? null : root.getNodeEndsWith("Body");
        } catch (ParserException e) {
            return null;
        }
    }

    public static String createEnvelope(String body) {
        return XML.XML_DECLARATION
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    /**
     * "<u:NameSuffix xmlns:u="serviceType">" with the given arguments as child elements.
     */
    public static String createActionBody(Action action, List<Argument> arguments, String suffix) {
        StringBuilder body = new StringBuilder();
        // With action Browse and suffix "Response", the element is u:BrowseResponse.
        String element = "u:" + action.getName() + suffix;
        body.append('<').append(element).append(" xmlns:u=\"").append(action.getService().getServiceType())
                .append("\">");
        for (Argument argument : arguments) {
            // Values are escaped for XML, while argument names are written as they stand.
            body.append('<').append(argument.getName()).append('>').append(XML.escapeXMLChars(argument.getValue()))
                    .append("</").append(argument.getName()).append('>');
        }
        return body.append("</").append(element).append('>').toString();
    }

    public static String createFault(int code, String description) {
        // A SOAP Client fault whose detail holds the code and the escaped description. It has the
        // same Fault, detail and UPnPError shape that post reads back.
        return createEnvelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + XML.escapeXMLChars(description)
                + "</errorDescription></UPnPError></detail></s:Fault>");
    }
}
