package com.dortenia.mediacenter.core.dlna.protocols;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

/**
 * An action request. A control point builds it for an action of a device's service and posts it;
 * a device wraps the action it received in it, and actionControlReceived answers it.
 */
public class BaseActionRequest {
    protected final Device device;

    protected final Action action;

    private ActionRequest actionRequest;

    private boolean keepAliveRequest;

    /**
     * The action of the device's service of that type; none when the device or service is missing.
     */
    public BaseActionRequest(Device device, ServiceType serviceType, String actionName) {
        this.device = device;
        Service service = device == null ? null : device.getService(serviceType.getId());
        this.action = service == null ? null : service.getAction(actionName);
    }

    public BaseActionRequest(Action action) {
        this.device = action.getService().getDevice();
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    protected String getArgumentValue(String name) {
        return action == null ? null : action.getArgumentValue(name);
    }

    protected void setArgumentValue(String name, String value) {
        if (action != null) {
            action.setArgumentValue(name, value);
        }
    }

    protected void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    public void setDefaultInstanceID() {
        setArgumentValue("InstanceID", "0");
    }

    public void setChannel(String channel) {
        setArgumentValue("Channel", channel);
    }

    public boolean isKeepAliveRequest() {
        return keepAliveRequest;
    }

    public void setKeepAliveRequest(boolean keepAliveRequest) {
        this.keepAliveRequest = keepAliveRequest;
    }

    /**
     * The connection to post through, shared between keep-alive requests.
     */
    public void setActionRequest(ActionRequest actionRequest) {
        this.actionRequest = actionRequest;
    }

    /**
     * Posts the action and returns its response; without an action nothing is posted and the
     * response is unsuccessful.
     */
    public BaseActionResponse post() {
        BaseActionResponse response = createResponse();
        if (action == null) {
            response.setSuccessed(false);
            return response;
        }
        ActionRequest request = actionRequest != null ? actionRequest : new ActionRequest();
        response.setSuccessed(request.post(action, keepAliveRequest));
        if (actionRequest == null) {
            request.close();
        }
        return response;
    }

    /**
     * The response type of this request, around the same action.
     */
    protected BaseActionResponse createResponse() {
        return new BaseActionResponse(this);
    }

    /**
     * The device side: answers the received action for the service control.
     */
    public boolean actionControlReceived(ActionRequest request, IServiceControl control) {
        return false;
    }
}
