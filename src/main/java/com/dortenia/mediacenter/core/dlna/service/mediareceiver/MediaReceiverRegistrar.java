/*
 * Answers the IsAuthorized and IsValidated actions of a UPnP service by writing "1" into the
 * action's Result argument and reporting success, while it declines every other action, every
 * action response and every state query. initialize loads the service description from a template
 * before any action is handled, and start and stop only report success.
 */
package com.dortenia.mediacenter.core.dlna.service.mediareceiver;

import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;

public class MediaReceiverRegistrar implements IServiceControl {
	/**
	 * Validate. Almost pass-through.
	 * 
	 * @param action
	 *            the action
	 * 
	 * @return true, if succeeded
	 */
	private final boolean validate(Action action) {
		// Every caller is reported as validated, since no argument of the action is read; only
		// Result is written.
		action.getArgument("Result").setValue("1");
		return true;
	}

	/**
	 * Authorize. pass-through.
	 * 
	 * @param action
	 *            the action
	 * 
	 * @return true, if succeeded
	 */
	private final boolean authorize(Action action) {
		action.getArgument("Result").setValue("1");
		return true;
	}

	public boolean actionControlReceived(ActionRequest ctrlRequest,
			Action action) {
		// Matching uses contains, so any action name holding either word is routed, and
		// IsAuthorized is tested first; other names return false.
		if (action.getName().contains("IsAuthorized"))
			return authorize(action);
		else if (action.getName().contains("IsValidated"))
			return validate(action);
		return false;
	}

	public boolean actionControlResponsed(ActionRequest ctrlRequest,
			Action action) {
		return false;
	}

	public void initialize(Service service) 
			throws InvalidDescriptionException {
		// The description is rendered from a template under the config package and handed to
		// loadSCPD, whose InvalidDescriptionException goes to the caller.
		service.loadSCPD(TemplateApplicator.applyTemplate(
				"com/dortenia/mediacenter/core/config/serviceDescription-MediaReceiverRegistrar.ftl", null));
	}

	public boolean queryControlReceived(StateVariable stateVariable) {
		return false;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
