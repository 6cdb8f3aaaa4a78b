package com.dortenia.mediacenter.core.dlna.protocols;

import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Argument;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.UPnPStatus;

/**
 * The response to an action request: whether it succeeded and its output arguments. On a device,
 * the return... methods set the UPnP error the action answers with and return false.
 */
public class BaseActionResponse {
    protected final Action action;

    private boolean successed;

    public BaseActionResponse() {
        this.action = null;
    }

    public BaseActionResponse(BaseActionRequest request) {
        this.action = request.getAction();
    }

    public boolean isSuccessed() {
        return successed;
    }

    public void setSuccessed(boolean successed) {
        this.successed = successed;
    }

    /**
     * The UPnP error of a failed request (code 0 when there is none).
     */
    public UPnPStatus getStatus() {
        return action == null ? new UPnPStatus() : action.getStatus();
    }

    protected String getArgumentValue(String name) {
        return action == null ? null : action.getArgumentValue(name);
    }

    /**
     * 0 when the argument is missing or not a number.
     */
    protected int getIntegerArgumentValue(String name) {
        Argument argument = action == null ? null : action.getArgument(name);
        return argument == null ? 0 : argument.getIntegerValue();
    }

    protected void setArgumentValue(String name, String value) {
        if (action != null) {
            action.setArgumentValue(name, value);
        }
    }

    protected String getStateVariableValue(String name) {
        StateVariable stateVariable = action == null ? null : action.getService().getStateVariable(name);
        return stateVariable == null ? null : stateVariable.getValue();
    }

    protected void setStateVariableValue(String name, String value) {
        StateVariable stateVariable = action == null ? null : action.getService().getStateVariable(name);
        if (stateVariable != null) {
            stateVariable.setValue(value);
        }
    }

    protected boolean returnError(int code, String description) {
        if (action != null) {
            action.setStatus(code, description);
        }
        return false;
    }

    public boolean returnInvalidArgs() {
        return returnError(402, "Invalid Args");
    }
}
