package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.upnp.control.StateVariableEventListener;
import com.dortenia.mediacenter.core.xml.Node;

/**
 * A state variable of a service. On a device, a change of an evented variable is sent to the
 * service's subscribers.
 */
public class StateVariable {
    private final Service service;

    private final Node node;

    private volatile String value;

    private StateVariableEventListener eventListener;

    public StateVariable(Service service, Node node) {
        this.service = service;
        this.node = node;
        this.value = node.getNodeValue("defaultValue");
    }

    public String getName() {
        return node.getNodeValue("name");
    }

    public boolean isSendEvents() {
        return "yes".equalsIgnoreCase(node.getAttributeValue("sendEvents"));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        setValue(value, true);
    }

    /**
     * With sendEvent set, an evented variable whose value changes is sent to the subscribers.
     */
    public void setValue(String value, boolean sendEvent) {
        String newValue = value == null ? "" : value;
        boolean changed = !newValue.equals(this.value);
        this.value = newValue;
        if (sendEvent && changed && isSendEvents()) {
            service.notify(this);
        }
    }

    /**
     * Null when the SCPD gives no range.
     */
    public AllowedValueRange getAllowedValueRange() {
        Node range = node.getNode("allowedValueRange");
        return range == null ? null : new AllowedValueRange(range);
    }

    public StateVariableEventListener getEventListener() {
        return eventListener;
    }

    public void setEventListener(StateVariableEventListener eventListener) {
        this.eventListener = eventListener;
    }
}
