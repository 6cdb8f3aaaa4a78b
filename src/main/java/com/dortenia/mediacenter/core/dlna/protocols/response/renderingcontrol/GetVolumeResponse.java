/*
 * Reads CurrentVolume from a GetVolume answer as an int through the base integer lookup.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class GetVolumeResponse extends BaseActionResponse {
    public GetVolumeResponse(BaseActionRequest request) {
        super(request);
    }

    public int getCurrentVolume() {
        return getIntegerArgumentValue("CurrentVolume");
    }
}
