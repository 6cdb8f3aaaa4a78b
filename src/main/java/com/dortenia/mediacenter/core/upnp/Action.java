/*
 * Holds one action from a service's SCPD together with the state of a single call. The constructor
 * makes an Argument for each child of argumentList, and values are then set and read by argument
 * name. The input and output lists are split by direction, and setStatus replaces the error status
 * as a whole.
 */
package com.dortenia.mediacenter.core.upnp;

import com.dortenia.mediacenter.core.xml.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of a service action: its arguments with their values, and the UPnP error status set by
 * the device or received from it.
 */
public class Action {
    private final Service service;

    private final Node node;

    /**
     * Kept in SCPD order and filled once, by the constructor.
     */
    private final List<Argument> argumentList = new ArrayList<Argument>();

    /**
     * Starts as a default status, and setStatus swaps in a new object rather than changing this
     * one.
     */
    private UPnPStatus status = new UPnPStatus();

    public Action(Service service, Node node) {
        this.service = service;
        this.node = node;
        Node list = node.getNode("argumentList");
        // An action whose SCPD has no argumentList ends up with no arguments.
        for (int i = 0; list != null && i < list.getNNodes(); i++) {
            argumentList.add(new Argument(this, list.getNode(i)));
        }
    }

    public Service getService() {
        return service;
    }

    public String getName() {
        return node.getNodeValue("name");
    }

    /**
     * Builds a new list on each call, and any argument not marked "in" goes to the output list.
     */
    public List<Argument> getInputArgumentList() {
        List<Argument> in = new ArrayList<Argument>();
        for (Argument argument : argumentList) {
            if (argument.isInDirection()) {
                in.add(argument);
            }
        }
        return in;
    }

    public List<Argument> getOutputArgumentList() {
        List<Argument> out = new ArrayList<Argument>();
        for (Argument argument : argumentList) {
            if (argument.isOutDirection()) {
                out.add(argument);
            }
        }
        return out;
    }

    /**
     * Linear search by exact, case-sensitive name that returns the first match, or null.
     */
    public Argument getArgument(String name) {
        for (Argument argument : argumentList) {
            if (argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }

    /**
     * Null when the action has no such argument.
     */
    public String getArgumentValue(String name) {
        Argument argument = getArgument(name);
        return argument == null ? null : argument.getValue();
    }

    /**
     * An unknown name is ignored without an error.
     */
    public void setArgumentValue(String name, String value) {
        Argument argument = getArgument(name);
        if (argument != null) {
            argument.setValue(value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    /**
     * Fills the named argument from the state variable its SCPD entry relates it to.
     */
    public boolean setArgumentValueFromRelatedStateVariable(String name) {
        // Returns false when the argument is absent or its related variable is not found on the
        // service, and true once the value has been copied.
        Argument argument = getArgument(name);
        StateVariable stateVariable = argument == null ? null : argument.getRelatedStateVariable();
        if (stateVariable == null) {
            return false;
        }
        argument.setValue(stateVariable.getValue());
        return true;
    }

    public UPnPStatus getStatus() {
        return status;
    }

    public void setStatus(int code, String description) {
        status = new UPnPStatus(code, description);
    }
}
