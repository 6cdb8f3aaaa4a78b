/*
 * Wraps one AVTransport action, chosen by name and looked up on the given device. It adds setters
 * for the Speed, Unit and Target arguments. Each setter does nothing when the device has no such
 * action.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.avtransport;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.CommonControlPlayResponse;
import com.dortenia.mediacenter.core.upnp.Device;

/**
 * An AVTransport action that drives playback and returns nothing: Play, Pause, Stop, Seek, Next,
 * Previous or X_Exit.
 */
public class CommonControlPlayRequest extends BaseActionRequest {
    public CommonControlPlayRequest(Device device, String actionName) {
        super(device, ServiceType.AVTransport, actionName);
    }

    public void setSpeed(String speed) {
        setArgumentValue("Speed", speed);
    }

    public void setUnit(String unit) {
        setArgumentValue("Unit", unit);
    }

    public void setTarget(String target) {
        setArgumentValue("Target", target);
    }

    @Override
    protected BaseActionResponse createResponse() {
        // post() returns what this method creates, so its result can be cast to
        // CommonControlPlayResponse.
        return new CommonControlPlayResponse(this);
    }
}
