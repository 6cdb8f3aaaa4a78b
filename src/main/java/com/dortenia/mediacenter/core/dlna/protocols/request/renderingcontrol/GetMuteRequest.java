/*
 * Builds an outgoing RenderingControl GetMute call on a given device. createResponse pairs it with
 * GetMuteResponse, which turns the CurrentMute answer into a boolean.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetMuteResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class GetMuteRequest extends BaseActionRequest {
    public GetMuteRequest(Device device) {
        super(device, ServiceType.RenderingControl, "GetMute");
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new GetMuteResponse(this);
    }
}
