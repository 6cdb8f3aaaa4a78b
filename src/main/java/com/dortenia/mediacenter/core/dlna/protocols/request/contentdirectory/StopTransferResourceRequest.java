/*
 * Wraps a received StopTransferResource action so its TransferID input argument can be read as a
 * string through the base request's argument lookup.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A received StopTransferResource.
 */
public class StopTransferResourceRequest extends BaseActionRequest {
    public StopTransferResourceRequest(Action action) {
        super(action);
    }

    public String getTransferID() {
        return getArgumentValue("TransferID");
    }
}
