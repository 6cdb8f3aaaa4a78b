/*
 * Builds an outgoing call to the RenderingControl action X_GetAllAvailableTransforms on a given
 * device, with no arguments to set. createResponse pairs it with
 * GetAllAvailableTransformsResponse, which reads the full transform list from the answer.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetAllAvailableTransformsResponse;
import com.dortenia.mediacenter.core.upnp.Device;

/**
 * Every transform the renderer knows; the action has no InstanceID.
 */
public class GetAllAvailableTransformsRequest extends BaseActionRequest {
    public GetAllAvailableTransformsRequest(Device device) {
        super(device, ServiceType.RenderingControl, "X_GetAllAvailableTransforms");
    }

    @Override
    protected BaseActionResponse createResponse() {
        // The response wraps this request, so the answer stays linked to the call that produced
        // it.
        return new GetAllAvailableTransformsResponse(this);
    }
}
