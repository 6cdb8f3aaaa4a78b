/*
 * Accepts the Press action and reports success without doing anything with it, declines every
 * other action, and sets up no state variables.
 */
package com.dortenia.mediacenter.core.dlna.service.remotecontrol;

import com.dortenia.mediacenter.core.dlna.service.AbstractService;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

/**
 * Implementation of the RemoteControl UPnP service.
 */
public class RemoteControl extends AbstractService {
	public boolean actionControlReceived(ActionRequest ctrlRequest,
			Action action) {
		if ("Press".equals(action.getName()))
			return true;
		return false;
	}

	public void initializeStateVariables() {

	}

}
