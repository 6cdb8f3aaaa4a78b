/*
 * Turns the CurrentMute argument of a GetMute answer into a boolean.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class GetMuteResponse extends BaseActionResponse {
    public GetMuteResponse(BaseActionRequest request) {
        super(request);
    }

    public boolean isCurrentMute() {
        String mute = getArgumentValue("CurrentMute");
        // "1" and "true" in any case count as muted; anything else, null included, reads as not
        // muted.
        return "1".equals(mute) || "true".equalsIgnoreCase(mute);
    }
}
