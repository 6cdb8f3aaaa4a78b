package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;

/**
 * Starts a transfer: returns its TransferID and keeps it among the service's TransferIDs.
 */
public class ImportResourceResponse extends GetTransferProgressResponse {
    public ImportResourceResponse(BaseActionRequest request) {
        super(request);
    }

    public void setTransferID(int transferID) {
        setArgumentValue("TransferID", Integer.toString(transferID));
    }

    /**
     * Sets the evented SystemUpdateID once a transfer has changed the content.
     */
    public void setSystemUpdateID(int systemUpdateID) {
        setStateVariableValue("SystemUpdateID", Integer.toString(systemUpdateID));
    }

    public boolean returnNoSuchDestinationResource() {
        return returnError(718, "No such destination resource");
    }
}
