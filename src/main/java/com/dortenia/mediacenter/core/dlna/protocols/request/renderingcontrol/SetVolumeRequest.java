/*
 * Builds an outgoing RenderingControl SetVolume call on a device; setDesiredVolume fills
 * DesiredVolume, and createResponse pairs the call with SetVolumeResponse, which has no output
 * arguments.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.SetVolumeResponse;
import com.dortenia.mediacenter.core.upnp.Device;

public class SetVolumeRequest extends BaseActionRequest {
    public SetVolumeRequest(Device device) {
        super(device, ServiceType.RenderingControl, "SetVolume");
    }

    public void setDesiredVolume(int volume) {
        // The int is handed to the base request's int overload without any clamping in this class.
        setArgumentValue("DesiredVolume", volume);
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new SetVolumeResponse(this);
    }
}
