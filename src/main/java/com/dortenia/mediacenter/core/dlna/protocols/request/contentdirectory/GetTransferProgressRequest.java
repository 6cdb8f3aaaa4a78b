/*
 * Wraps a received GetTransferProgress action, taking the device from the action's service, and
 * reads its TransferID argument.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A received GetTransferProgress.
 */
public class GetTransferProgressRequest extends BaseActionRequest {
    public GetTransferProgressRequest(Action action) {
        super(action);
    }

    public String getTransferID() {
        return getArgumentValue("TransferID");
    }
}
