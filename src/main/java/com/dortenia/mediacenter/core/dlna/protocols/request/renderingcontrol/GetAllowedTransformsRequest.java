/*
 * Builds an outgoing call to the RenderingControl action X_GetAllowedTransforms on a given device.
 * createResponse pairs it with GetAllowedTransformsResponse, which reads the transforms the
 * renderer allows at the moment of the call.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetAllowedTransformsResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class GetAllowedTransformsRequest extends BaseActionRequest {
    public GetAllowedTransformsRequest(Device device) {
        super(device, ServiceType.RenderingControl, "X_GetAllowedTransforms");
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new GetAllowedTransformsResponse(this);
    }
}
