/*
 * Builds the AVTransport SetAVTransportURI action for a device, with the media URI and its
 * metadata set as arguments. post() returns a SetAVTransportURIResponse.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.avtransport;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.SetAVTransportURIResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class SetAVTransportURIRequest extends BaseActionRequest {
    public SetAVTransportURIRequest(Device device) {
        super(device, ServiceType.AVTransport, "SetAVTransportURI");
    }

    public void setCurrentURI(String uri) {
        // Like every setter here, this does nothing when the device lacks the AVTransport service
        // or this action.
        setArgumentValue("CurrentURI", uri);
    }

    /**
     * The DIDL-Lite description of the media.
     */
    public void setCurrentURIMetaData(String metaData) {
        setArgumentValue("CurrentURIMetaData", metaData);
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new SetAVTransportURIResponse(this);
    }
}
