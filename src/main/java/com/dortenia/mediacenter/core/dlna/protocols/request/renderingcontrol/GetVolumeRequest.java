/*
 * Builds an outgoing RenderingControl GetVolume call on a given device. createResponse pairs it
 * with GetVolumeResponse, which reads CurrentVolume from the answer as an int.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetVolumeResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class GetVolumeRequest extends BaseActionRequest {
    public GetVolumeRequest(Device device) {
        super(device, ServiceType.RenderingControl, "GetVolume");
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new GetVolumeResponse(this);
    }
}
