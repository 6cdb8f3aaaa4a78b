/*
 * Builds a media server device whose description comes from a template filled with a fresh UUID
 * and the friendly name, registers its two service controls, and routes CONTENT_PATH on its HTTP
 * server to handleContent. handleContent resolves the id query parameter through the same
 * ContentDirectory the service control uses, so only nodes it holds can be read or written. A
 * completed POST bumps the system update ID so control points can see that content changed.
 */
package com.dortenia.mediacenter.dlna.dms;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.dlna.service.mediareceiver.MediaReceiverRegistrar;
import com.dortenia.mediacenter.core.http.HTTPServer;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * A media server device hosting ContentDirectory and MediaReceiverRegistrar. Its HTTP server also
 * serves each item's file at its export URL, with Range, and writes the body of a POST to an item's
 * importUri into the item's file. The application shares its folders through the ContentDirectory's
 * policies. start() and stop() as any Device.
 */
public class MediaServer extends Device {
	public static final String DESCRIPTION_TEMPLATE = "com/dortenia/mediacenter/core/config/deviceDescription-MediaServer.ftl";

	/**
	 * One instance shared by the service control, the content handler and getContentDirectory;
	 * field initializers run before the constructor body, so it is ready when the handler is
	 * registered.
	 */
	private final ContentDirectory contentDirectory = new ContentDirectory();

	public MediaServer(DLNAContext context, String friendlyName) throws InvalidDescriptionException {
		// The udn is new per construction, so each server instance is announced as a new device.
		super(TemplateApplicator.applyTemplate(DESCRIPTION_TEMPLATE, createModel(friendlyName)));
		setDLNAContext(context);
		addServiceControl(ServiceType.ContentDirectory.getId(), contentDirectory);
		addServiceControl(ServiceType.MediaReceiverRegistrar.getId(), new MediaReceiverRegistrar());
		getHttpRequestHandlerResolver().register(ContentDirectory.CONTENT_PATH, this::handleContent);
	}

	private static Map<String, Object> createModel(String friendlyName) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("udn", UPnP.createUUID());
		model.put("friendlyName", friendlyName);
		return model;
	}

	public ContentDirectory getContentDirectory() {
		return contentDirectory;
	}

	/**
	 * CONTENT_PATH?id=<item ID>: GET or HEAD reads the item's file, POST to an item that has an
	 * importUri writes it.
	 */
	private void handleContent(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		String method = request.getRequestLine().getMethod();
		ContentNode node = contentDirectory.findContentNodeByID(
				HttpUtil.getParameterList(request.getRequestLine().getUri()).getValue("id"));
		// Any node that is not a FileItemNode, including no node at all, leaves file null and gets
		// a 404.
		File file = node instanceof FileItemNode ? ((FileItemNode) node).getFile() : null;
		if (file == null) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		} else if ("POST".equals(method)) {
			// Only items offering a non-empty importUri accept uploads; any other item gets 403,
			// even when it has a file.
			if (!StringUtils.hasLength(node.getPropertyAttribureValue("res", "importUri"))) {
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
				return;
			}
			// Parent folders are created and an existing file is truncated, so the POST body
			// replaces the whole file.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				((HttpEntityEnclosingRequest) request).getEntity().writeTo(out);
			} finally {
				// Closed in finally so a failed body read does not leave the file open; the
				// exception then propagates and the update ID is not bumped.
				out.close();
			}
			// Reached only after the whole body was written.
			contentDirectory.updateSystemUpdateID();
		} else if (!file.isFile()) {
			// Every method other than POST takes this read path; a path that is not an existing
			// regular file gets 404.
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		} else {
			// The content type is the content format field of the item's protocolInfo, e.g.
			// video/mp4 from http-get:*:video/mp4:*.
			HTTPServer.sendFile(file, new ProtocolInfo(((FileItemNode) node).getProtocolInfo()).getContentFormat(),
					request, response);
		}
	}
}
