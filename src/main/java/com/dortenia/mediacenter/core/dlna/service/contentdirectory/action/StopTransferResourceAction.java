/*
 * Handles StopTransferResource. It checks that the transfer ID is known, the same way
 * GetTransferProgressAction does, and then sets the shared transfer status to STOPPED. It halts
 * nothing directly: the export copy loop and the import progress callback poll that status and end
 * their transfers themselves.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.StopTransferResourceRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.GetTransferProgressResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.StopTransferResourceResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

/**
 * <P>
 * Title:StopTransferResourceAction
 * </p>
 */
public class StopTransferResourceAction extends StopTransferResourceRequest
{

    /**
     * 构造方法
     * 
     */
    public StopTransferResourceAction(Action actions)
    {
        super(actions);
    }

    /**
     * Same parsing as GetTransferProgressAction: -1 for missing or non-numeric input, and values
     * above Integer.MAX_VALUE clamped to it.
     */
    private int parseTransferID()
    {
        String transferIDStr = getTransferID();
        if(!StringUtils.isEmptyObj(transferIDStr))
        {
            try{
                long transferIDVal = Long.parseLong(transferIDStr);
                int transferID = 0;
                if(transferIDVal > Integer.MAX_VALUE)
                {
                    transferID = Integer.MAX_VALUE;
                }
                else
                {
                    transferID = (int)transferIDVal;
                }
                
            
            return transferID;
        }
            catch(Exception e)
            {
                return -1;
            }
        }
        
        return -1;
    }
    
    @Override
    public boolean actionControlReceived(ActionRequest upnpRequest,
            IServiceControl serviceControl)
    {
        StopTransferResourceResponse response = new StopTransferResourceResponse(
               this);
        String transferIDsStr = response.getTransferIDs();
        int transferID = parseTransferID();
        if(transferID < 0)
        {
            return response.returnInvalidArgs();
        }
        boolean isExist = CSVUtils.containIntCSV(transferIDsStr, transferID, ",");
        if(!isExist)
        {
            String transferIDStateStr = response.getTransferIDStateVar();
            if(!StringUtils.isEmptyObj(transferIDStateStr) && transferID == Integer.parseInt(transferIDStateStr))
            {
                isExist = true;
            }
        }
        // Only the status state variable is touched here; this object is not the running
        // transfer's own response.
        GetTransferProgressResponse transferResponse = new GetTransferProgressResponse(this);
        if(isExist)
        {
            String status = transferResponse.getTransferStatusStateVar();
            // Only an unset or running transfer is marked STOPPED. COMPLETED, ERROR or an earlier
            // STOPPED is left as is, and the call still returns success.
            if("".equals(status) || "IN_PROGRESS".equals(status))
            {
                transferResponse.setTransferStatusStateVar("STOPPED");
            }
        }
        else
        {
            return response.returnNotSuchFileError();
        }
        
        return true;
    }

}
