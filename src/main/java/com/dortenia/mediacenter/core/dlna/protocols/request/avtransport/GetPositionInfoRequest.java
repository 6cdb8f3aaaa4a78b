/*
 * Builds the AVTransport GetPositionInfo action for a device. It adds no argument setters of its
 * own and leaves InstanceID to the inherited setDefaultInstanceID.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.avtransport;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.GetPositionInfoResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class GetPositionInfoRequest extends BaseActionRequest {
    public GetPositionInfoRequest(Device device) {
        super(device, ServiceType.AVTransport, "GetPositionInfo");
    }

    @Override
    protected BaseActionResponse createResponse() {
        // post() returns this object, so its result can be cast to GetPositionInfoResponse to read
        // the reply.
        return new GetPositionInfoResponse(this);
    }
}
