/*
 * Builds a renderer device from a description template filled with a fresh UUID and the friendly
 * name, then registers RenderingControl and RemoteControl under their service type ids.
 */
package com.dortenia.mediacenter.dlna.dmr;

import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.remotecontrol.RemoteControl;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.RenderingControl;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;

import java.util.HashMap;
import java.util.Map;

/**
 * A media renderer device hosting RenderingControl and RemoteControl; RenderingControl drives the
 * application's player through the IPlayController given here. start() and stop() as any Device.
 */
public class MediaRenderer extends Device {
	public static final String DESCRIPTION_TEMPLATE = "com/dortenia/mediacenter/core/config/deviceDescription-MediaRenderer.ftl";

	private final IPlayController playController;

	public MediaRenderer(DLNAContext context, String friendlyName, IPlayController playController)
			throws InvalidDescriptionException {
		super(TemplateApplicator.applyTemplate(DESCRIPTION_TEMPLATE, createModel(friendlyName)));
		// Assigned after super, because a field cannot be set before the superclass constructor
		// returns.
		this.playController = playController;
		setDLNAContext(context);
		addServiceControl(ServiceType.RenderingControl.getId(), new RenderingControl());
		addServiceControl(ServiceType.RemoteControl.getId(), new RemoteControl());
	}

	/**
	 * Static so it can run inside the super call; each call draws a new UUID, so every
	 * construction makes a different device.
	 */
	static Map<String, Object> createModel(String friendlyName) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("udn", UPnP.createUUID());
		model.put("friendlyName", friendlyName);
		return model;
	}

	/**
	 * Only stored and returned here; nothing in this class calls it.
	 */
	public IPlayController getPlayController() {
		return playController;
	}
}
