package com.dortenia.mediacenter.core.dlna.service;

import android.content.Context;

import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.xml.XML;

/**
 * Base of the services the devices here host. initialize() loads the SCPD from the class-path
 * template named after the class, "serviceDescription-<SimpleName>.ftl", then calls
 * initializeStateVariables().
 */
public abstract class AbstractService implements IServiceControl {
	public static final String TEMPLATE_PATH = "com/dortenia/mediacenter/core/config/serviceDescription-";

	protected Device device;

	protected Service service;

	private boolean running;

	public abstract void initializeStateVariables();

	public void initialize(Service service) throws InvalidDescriptionException {
		this.service = service;
		this.device = service.getDevice();
		service.loadSCPD(TemplateApplicator.applyTemplate(TEMPLATE_PATH + getClass().getSimpleName() + ".ftl", null));
		initializeStateVariables();
	}

	public Context getContext() {
		return device.getDLNAContext().getContext();
	}

	public Service getService() {
		return service;
	}

	public boolean actionControlReceived(ActionRequest ctrlRequest, Action action) {
		action.setStatus(401, "Invalid Action");
		return false;
	}

	public boolean actionControlResponsed(ActionRequest ctrlRequest, Action action) {
		return false;
	}

	public boolean queryControlReceived(StateVariable stateVariable) {
		return false;
	}

	public StateVariable getStateVariable(String name) {
		return service.getStateVariable(name);
	}

	public String getStateVariableValue(String name) {
		StateVariable stateVariable = getStateVariable(name);
		return stateVariable == null ? null : stateVariable.getValue();
	}

	public void setStateVariable(String name, String value) {
		StateVariable stateVariable = getStateVariable(name);
		if (stateVariable != null) {
			stateVariable.setValue(value);
		}
	}

	public void setStateVariable(String name, int value) {
		setStateVariable(name, Integer.toString(value));
	}

	/**
	 * Namespace of the LastChange event document; null for a service without one.
	 */
	public String getServiceMetaXmlns() {
		return null;
	}

	/**
	 * One variable as it stands in LastChange.
	 */
	protected String formatStateVariable(StateVariable stateVariable) {
		return "<" + stateVariable.getName() + " val=\"" + XML.escapeXMLChars(stateVariable.getValue()) + "\"/>\n";
	}

	/**
	 * The LastChange document: every variable that is neither evented itself nor an A_ARG_TYPE_
	 * one and has a value, under instance 0.
	 */
	private String buildLastChange() {
		StringBuilder event = new StringBuilder("<Event xmlns=\"" + getServiceMetaXmlns() + "\">\n<InstanceID val=\"0\">\n");
		for (StateVariable stateVariable : service.getStateVariables()) {
			String value = stateVariable.getValue();
			if (!stateVariable.isSendEvents() && !stateVariable.getName().startsWith("A_ARG_TYPE_")
					&& value != null && value.length() > 0) {
				event.append(formatStateVariable(stateVariable));
			}
		}
		return event.append("</InstanceID>\n</Event>").toString();
	}

	/**
	 * Rebuilds LastChange, which sends it to the subscribers when it changed.
	 */
	public void updateLastChangeStateVariable() {
		setStateVariable("LastChange", buildLastChange());
	}

	/**
	 * Rebuilds LastChange without sending it, for the initial event of a new subscriber.
	 */
	public void refreshLastChangeValue() {
		StateVariable lastChange = getStateVariable("LastChange");
		if (lastChange != null) {
			lastChange.setValue(buildLastChange(), false);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public boolean start() {
		running = true;
		return true;
	}

	public boolean stop() {
		running = false;
		return true;
	}
}
