/*
 * Handles ImportResource. It looks up the file item named by the id parameter of the destination
 * URI, registers a new transfer ID and downloads the source URI into the upload folder on a
 * background thread. The action object itself is the MonitorFileUtil listener for the copy, so
 * onStart, onUpdate and onStop keep the status, length and total state variables current.
 * Cancelling works through that status: once StopTransferResourceAction sets STOPPED, the next
 * onUpdate runs the stop command that the copy handed over in onStart. The node and
 * transferResponse fields are set per request and read by the thread and callbacks, so they
 * describe only the latest import.
 */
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
import com.dortenia.mediacenter.core.util.ThreadCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * <P>
 * Title:ImportResourceAction
 * </p>
 */
public class ImportResourceAction extends ImportResourceRequest implements MonitorFileUtil.Listener
{

    /**
     * Handed over by MonitorFileUtil in onStart. It stays null until the copy begins, so a stop
     * before then is seen only through isCancel.
     */
    private MonitorFileUtil.StopCommand stopCommand;
    private GetTransferProgressResponse transferResponse;
    /**
     * Destination item of the latest request. ImportThread builds the file name from its title
     * and, after a good copy, sets the saved file on it.
     */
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
        // Here the destination URI, not the source, names the item, and only an existing file item
        // is accepted.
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
            new ImportThread(this, cd, response, transferId).start();
        }
        else
        {
            return response.returnNoSuchDestinationResource();
        }
        
        return true;
    }

    /**
     * A stop is detected only by comparing the status state variable; this object never sets
     * STOPPED itself.
     */
    public boolean isCancel()
    {
        return "STOPPED".equals(transferResponse.getTransferStatusStateVar());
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
        // A failed copy reports STOPPED when a stop was requested, so a deliberate cancel does not
        // show as ERROR.
        transferResponse.setTransferStatusStateVar(isSuccess?"COMPLETED":isCancel()?"STOPPED":"ERROR");
        
    }

    @Override
    public void onUpdate(long bytesTransferred, long totalBytes)
    {
        transferResponse.setTransferLengthStateVar(bytesTransferred);
        // Cancellation is polled at each progress update, and running the stop command is what
        // ends the copy early.
        if(isCancel() && this.stopCommand != null)
        {
            this.stopCommand.execute();
        }
    }

    private static class ImportThread extends ThreadCore
    {
        final ImportResourceAction action;
        final ContentDirectory directory;
        final ImportResourceResponse response;
        final int transferID;

        ImportThread(ImportResourceAction importAction,
                ContentDirectory cd, ImportResourceResponse response, int transferID)
        {
            this.action = importAction;
            this.directory = cd;
            this.response = response;
            this.transferID = transferID;
        }

        @Override
        public void run()
        {
            HttpClient httpClient = HttpUtil.getDefaultHttpClient();
            HttpGet httpGet = null;
            try
            {
                httpGet = new HttpGet(action.getSourceURI());
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if(httpResponse.getStatusLine().getStatusCode() == 200)
                {
                    final long length = httpResponse.getEntity().getContentLength();
                    InputStream contentStream = httpResponse.getEntity()
                            .getContent();
                    // Example: upload path /data/up and title song.mp3 give the save path
                    // /data/up/song.mp3.
                    String uploadDir = directory.getDLNAContext()
                            .getLocalResourceConfiguration().getUploadSavePath()
                            + File.separator;
                    String savePath = uploadDir + action.node.getTitle();
                    File saveFile = new File(savePath);
                    // The copy starts only if the canonical save path stays inside the upload
                    // folder. A title such as ../x resolves outside it, so the check fails and the
                    // node keeps its old file.
                    boolean result = isInsideFolder(new File(uploadDir), saveFile)
                            && MonitorFileUtil.copy(contentStream, length,
                            saveFile, action, false);
                    // The node's file and the SystemUpdateID are updated only after a successful
                    // copy.
                    if(result)
                    {
                        int systemUpdateID = directory.getSystemUpdateID();
                        response.setSystemUpdateID(systemUpdateID);
                        ((FileItemNode)action.node).setFile(saveFile);
                    }
                }
                else
                {
                    response.setTransferStatusStateVar("ERROR");
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
                response.setTransferStatusStateVar("ERROR");
            }
            finally
            {
                // the transfer leaves the list however it ended
                String transferIDsStr = response.getTransferIDs();
                transferIDsStr = CSVUtils.deleteIntCSV(transferIDsStr,
                        transferID, ",");
                response.setTransferIDs(transferIDsStr);
                if(httpGet != null)
                {
                    httpGet.abort();
                }
                httpClient.getConnectionManager().shutdown();
            }

        }

        /**
         * Canonical paths resolve .. and symbolic links. The trailing separator keeps a sibling
         * such as /data/upload from matching the base /data/up.
         */
        private static boolean isInsideFolder(File folder, File file) throws IOException
        {
            String basePath = folder.getCanonicalPath();
            if(!basePath.endsWith(File.separator))
            {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }
    }
}
