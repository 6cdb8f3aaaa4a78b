package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

/**
 * The state of the service's file transfers, kept in its state variables so that it outlives the
 * action that started a transfer: TransferIDs (the transfers in progress, evented), and the
 * A_ARG_TYPE_Transfer... variables of the latest transfer, which GetTransferProgress returns.
 */
public class GetTransferProgressResponse extends BaseActionResponse {
    public GetTransferProgressResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * The IDs of the transfers in progress, comma separated.
     */
    public String getTransferIDs() {
        return getStateVariableValue("TransferIDs");
    }

    public void setTransferIDs(String transferIDs) {
        setStateVariableValue("TransferIDs", transferIDs);
    }

    public String getTransferIDStateVar() {
        return getStateVariableValue("A_ARG_TYPE_TransferID");
    }

    /**
     * "IN_PROGRESS", "STOPPED", "ERROR" or "COMPLETED".
     */
    public String getTransferStatusStateVar() {
        return getStateVariableValue("A_ARG_TYPE_TransferStatus");
    }

    public void setTransferStatusStateVar(String status) {
        setStateVariableValue("A_ARG_TYPE_TransferStatus", status);
    }

    public void setTransferLengthStateVar(long length) {
        setStateVariableValue("A_ARG_TYPE_TransferLength", Long.toString(length));
    }

    public void setTransferTotalStateVar(long total) {
        setStateVariableValue("A_ARG_TYPE_TransferTotal", Long.toString(total));
    }

    public void setTransferStatusWithStateVar() {
        setArgumentValue("TransferStatus", getTransferStatusStateVar());
    }

    public void setTransferLengthWithStateVar() {
        setArgumentValue("TransferLength", getStateVariableValue("A_ARG_TYPE_TransferLength"));
    }

    public void setTransferTotalWithStateVar() {
        setArgumentValue("TransferTotal", getStateVariableValue("A_ARG_TYPE_TransferTotal"));
    }

    public boolean returnNotSuchFileError() {
        return returnError(717, "No such file transfer");
    }
}
