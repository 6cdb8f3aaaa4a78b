/*
 * Wraps one argument node of an SCPD action with a mutable value for the current call. The related
 * state variable is looked up by name through the owning action's service.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.xml.Node;

/**
 * An argument of an action, with the value of one call.
 */
public class Argument {
    private final Action action;

    private final Node node;

    /**
     * Never null, because setValue stores "" for null.
     */
    private String value = "";

    public Argument(Action action, Node node) {
        this.action = action;
        this.node = node;
    }

    public String getName() {
        return node.getNodeValue("name");
    }

    public boolean isInDirection() {
        return "in".equalsIgnoreCase(node.getNodeValue("direction"));
    }

    public boolean isOutDirection() {
        // Any direction other than "in" counts as output, and so does a missing direction.
        return !isInDirection();
    }

    public String getRelatedStateVariableName() {
        return node.getNodeValue("relatedStateVariable");
    }

    public StateVariable getRelatedStateVariable() {
        return action.getService().getStateVariable(getRelatedStateVariableName());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public int getIntegerValue() {
        // Passes 0 to StringUtils.parseInt as the fallback.
        return StringUtils.parseInt(value, 0);
    }
}
