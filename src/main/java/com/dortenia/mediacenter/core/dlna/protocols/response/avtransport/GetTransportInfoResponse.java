/*
 * Reads the transport state, status and speed from a GetTransportInfo answer, each as the raw
 * argument string.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.avtransport;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class GetTransportInfoResponse extends BaseActionResponse {
    public GetTransportInfoResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * E.g. "PLAYING", "PAUSED_PLAYBACK", "STOPPED".
     */
    public String getCurrentTransportState() {
        return getArgumentValue("CurrentTransportState");
    }

    public String getCurrentTransportStatus() {
        return getArgumentValue("CurrentTransportStatus");
    }

    public String getCurrentSpeed() {
        return getArgumentValue("CurrentSpeed");
    }
}
