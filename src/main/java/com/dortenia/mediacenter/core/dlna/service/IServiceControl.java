package com.dortenia.mediacenter.core.dlna.service;

import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;

/**
 * The implementation of a service hosted by a device.
 */
public interface IServiceControl {
	/**
	 * Answers an action: true sends its output arguments, false the UPnP error set on it with
	 * Action.setStatus.
	 */
	boolean actionControlReceived(ActionRequest ctrlRequest, Action action);

	/**
	 * Called once the answer to the action has been sent.
	 */
	boolean actionControlResponsed(ActionRequest ctrlRequest, Action action);

	/**
	 * Loads the service's SCPD and sets up its state variables.
	 */
	void initialize(Service service) throws InvalidDescriptionException;

	boolean queryControlReceived(StateVariable stateVariable);

	boolean start();

	boolean stop();
}
