package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;

/**
 * ExportResource has the arguments of ImportResource.
 */
public class ExportResourceResponse extends ImportResourceResponse {
    public ExportResourceResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * Makes the returned TransferID the latest transfer, the one GetTransferProgress can report
     * after it has left TransferIDs.
     */
    public void setTransferIDStateVarFromArgument() {
        setStateVariableValue("A_ARG_TYPE_TransferID", getArgumentValue("TransferID"));
    }

    public boolean returnNoSuchSourceResource() {
        return returnError(714, "No such source resource");
    }
}
