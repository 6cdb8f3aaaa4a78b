package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.ImportResourceRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.GetTransferProgressResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.ImportResourceResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.MonitorFileUtil;

/**
 * <P>
 * Title:ImportResourceAction
 * </p>
 */
public class ImportResourceAction extends ImportResourceRequest implements MonitorFileUtil.Listener
{

    private MonitorFileUtil.StopCommand stopCommand;
    private GetTransferProgressResponse transferResponse;
    ContentNode node;
    public ImportResourceAction(Action actions)
    {
        super(actions);
    }

    @Override
    public boolean actionControlReceived(ActionRequest upnpRequest,
            IServiceControl serviceControl)
    {
        ContentDirectory cd = (ContentDirectory)serviceControl;
        int transferId = cd.getTransferID();
        
        ImportResourceResponse response = new ImportResourceResponse(this);
        
        ContentNode cNode = null;
        String destinationURI = getDestinationURI();
        String id = HttpUtil.getParameterList(destinationURI).getValue("id");
        cNode = cd.findContentNodeByID(id);
        node = cNode;
        if(cNode != null && cNode instanceof FileItemNode)
        {        
            response.setTransferID(transferId);
            String transferIDsStr = response.getTransferIDs();
            transferIDsStr = CSVUtils.appendIntCSV(transferIDsStr, transferId, ",");
            response.setTransferIDs(transferIDsStr);
            
            transferResponse = new GetTransferProgressResponse(
                    this);
            
            // download the source into the node's file in the background
            new ImportResourceAction$1(this, cd, response, transferId).start();
        }
        else
        {
            return response.returnNoSuchDestinationResource();
        }
        
        return true;
    }

    public boolean isCancel()
    {
        String transportStatus = transferResponse.getTransferStatusStateVar();
        boolean isCancel = "STOPPED".equals(transportStatus);
        return isCancel;
    }

    @Override
    public void onStart(MonitorFileUtil.StopCommand stopCommand, boolean percentage, long totalBytes)
    {
        this.stopCommand = stopCommand;          
        transferResponse.setTransferStatusStateVar("IN_PROGRESS");
        transferResponse.setTransferLengthStateVar(0);
        transferResponse.setTransferTotalStateVar(totalBytes);
    }

    @Override
    public void onStop(long totalBytes, boolean isSuccess)
    {
        transferResponse.setTransferStatusStateVar(isSuccess?"COMPLETED":isCancel()?"STOPPED":"ERROR");
        
    }

    @Override
    public void onUpdate(long bytesTransferred, long totalBytes)
    {
        transferResponse.setTransferLengthStateVar(bytesTransferred);
        if(isCancel() && this.stopCommand != null)
        {
            this.stopCommand.execute();
        }
    }

}
