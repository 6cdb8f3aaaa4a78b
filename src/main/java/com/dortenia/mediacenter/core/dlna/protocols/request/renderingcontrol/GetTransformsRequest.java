/*
 * Builds an outgoing call to the RenderingControl action X_GetTransforms on a given device.
 * createResponse pairs it with GetTransformsResponse, which reads the current transform values as
 * a TransformSettings string.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetTransformsResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class GetTransformsRequest extends BaseActionRequest {
    public GetTransformsRequest(Device device) {
        super(device, ServiceType.RenderingControl, "X_GetTransforms");
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new GetTransformsResponse(this);
    }
}
