/*
 * Extends ControlPoint with a small HTTP file server. Nodes are registered in an insertion-ordered
 * map keyed by their ID, and the handler set up in the constructor looks up the ID taken from the
 * request path and streams that node's file, with the MIME type taken from its protocol info, or
 * answers 404. The map methods are synchronized because the HTTP handler thread and the callers
 * that add and trim resources share the map.
 */
package com.dortenia.mediacenter.core.dlna;

import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.upnp.ControlPoint;
import com.dortenia.mediacenter.core.util.HttpUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The control point of the DLNA player and controller. It also serves the local files a controller
 * sends to renderers, at /localresource/<id>.
 */
public class DLNAControlpoint extends ControlPoint {
    public static final String LOCAL_RESOURCE_PATH = "/localresource/";

    /**
     * The insertion order is what lets removeOldestLocalResource drop the oldest entries first;
     * putting an existing ID again keeps its original position.
     */
    private final Map<String, FileItemNode> localResources = new LinkedHashMap<String, FileItemNode>();

    private DLNAContext dlnaContext;

    private boolean nmprMode;

    public DLNAControlpoint() {
        registerHandler(LOCAL_RESOURCE_PATH + "*", (request, response, context) -> {
            // The first field returned for the request path is used as the resource ID.
            FileItemNode node = getLocalResourceById(HttpUtil.getRequestPathFields(request, "localresource", null)[0]);
            File file = node == null ? null : node.getFile();
            // The request gets a 404 when the ID is unknown, when the node has no file, or when
            // the path is not a regular file.
            if (file == null || !file.isFile()) {
                response.setStatusCode(404);
                return;
            }
            HTTPServer.sendFile(file, new ProtocolInfo(node.getProtocolInfo()).getContentFormat(), request, response);
        });
    }

    public void setDLNAContext(DLNAContext dlnaContext) {
        this.dlnaContext = dlnaContext;
    }

    /**
     * DLNA networked media product requirements mode.
     */
    public void setNMPRMode(boolean nmprMode) {
        this.nmprMode = nmprMode;
    }

    public synchronized void addLocalResource(FileItemNode node) {
        localResources.put(node.getID(), node);
    }

    public synchronized FileItemNode getLocalResourceById(String id) {
        return localResources.get(id);
    }

    /**
     * Drops the oldest resources until fewer than max remain, making room for one more.
     */
    public synchronized void removeOldestLocalResource(int max) {
        Iterator<String> ids = localResources.keySet().iterator();
        // Removes entries until fewer than max remain: with max 3 and five entries, the three
        // oldest are removed and two are left, and a max of 0 or 1 empties the map.
        while (localResources.size() >= max && ids.hasNext()) {
            ids.next();
            ids.remove();
        }
    }
}
