/*
 * Builds an outgoing RenderingControl SetMute call on a device; setMute fills DesiredMute before
 * the call, and createResponse pairs it with SetMuteResponse, which carries no output arguments.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.SetMuteResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class SetMuteRequest extends BaseActionRequest {
    public SetMuteRequest(Device device) {
        super(device, ServiceType.RenderingControl, "SetMute");
    }

    public void setMute(boolean mute) {
        // The boolean goes out as "1" for true and "0" for false.
        setArgumentValue("DesiredMute", mute ? "1" : "0");
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new SetMuteResponse(this);
    }
}
