/*
 * Handles the ExportResource action. It accepts only this server's own export URL for a file item,
 * replies at once with a new transfer ID and leaves the copying to a background thread.
 * ExportThread downloads the source over HTTP and hands the stream to ExportResourceHTTPRequest,
 * which POSTs it to the destination over a raw socket. Progress lives in the transfer state
 * variables (status, length, total) and in the comma-separated TransferIDs list.
 * GetTransferProgressAction and StopTransferResourceAction read and change these through their own
 * response objects, and the copy loop polls the status for STOPPED between chunks.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.ExportResourceRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.ExportResourceResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.GetTransferProgressResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.ThreadCore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * <P>
 * Title:ExportResourceAction
 * </p>
 */
public class ExportResourceAction extends ExportResourceRequest
{

    /**
     * 构造方法
     * 
     */
    public ExportResourceAction(Action actions)
    {
        super(actions);
    }

    @Override
    public boolean actionControlReceived(ActionRequest upnpRequest,
            IServiceControl serviceControl)
    {
        ContentDirectory cd = (ContentDirectory)serviceControl;
        int transferId = cd.getTransferID();
        
        ExportResourceResponse response = new ExportResourceResponse(this);
        
        ContentNode cNode = null;
        String sourceURI = getSourceURI();
        // The item ID comes from the id query parameter of the source URI. The equality test below
        // then rejects any URI that is not exactly the export URL the directory builds for that
        // ID, even one that carries the same id.
        String id = HttpUtil.getParameterList(sourceURI).getValue("id");
        cNode = cd.findContentNodeByID(id);
        // only this server's own export URL of the item is fetched
        if(cNode != null && cNode instanceof FileItemNode && cd.getContentExportURL(id).equals(sourceURI))
        {
            String destinationURI = getDestinationURI();
            // Destinations beginning with this fixed prefix are refused as unknown destinations
            // before any transfer ID is registered.
            if(destinationURI != null && destinationURI.startsWith("http://1.1.1.1"))
            {
                return response.returnNoSuchDestinationResource();
            }
            
            response.setTransferID(transferId);
            // Copying the ID into the TransferID state variable lets GetTransferProgressAction and
            // StopTransferResourceAction still recognise it after the thread removes it from the
            // TransferIDs list.
            response.setTransferIDStateVarFromArgument();
            String transferIDsStr = response.getTransferIDs();
            transferIDsStr = CSVUtils.appendIntCSV(transferIDsStr, transferId, ",");
            response.setTransferIDs(transferIDsStr);
            GetTransferProgressResponse transferResponse = new GetTransferProgressResponse(
                    this);
            // Status, length and total are reset before the thread starts, so a progress query
            // that arrives before the first chunk sees IN_PROGRESS with 0 of 0 bytes.
            transferResponse.setTransferLengthStateVar(0);
            transferResponse.setTransferTotalStateVar(0);
            transferResponse.setTransferStatusStateVar("IN_PROGRESS");
            // download the source and post it to the destination in the background
            new ExportThread(this, response, transferId, cd).start();
        }
        else
        {
            return response.returnNoSuchSourceResource();
        }
        
        // True means only that the transfer was accepted; its outcome is reported later through
        // the status state variable.
        return true;
    }

    /**
     * Exists only to reach the inherited set(InputStream, boolean), which reads the destination's
     * reply from the socket stream.
     */
    private class ExportResourceHTTPResponse extends HTTPResponse
    {
        public boolean setContentInputStream(InputStream in, boolean onlyHeader)
        {
            return super.set(in, onlyHeader);
        }
    }
    
    /**
     * POST request that streams its content to the destination and reports
     * the progress through the transfer state variables.
     */
    class ExportResourceHTTPRequest extends HTTPRequest
    {

        private ExportResourceAction action;
        /**
         * Kept between calls so that a keep-alive post reuses the connection. It is nulled
         * whenever it is closed, so the next post opens a new one.
         */
        private Socket socket = null;
        public ExportResourceHTTPRequest(ExportResourceAction action)
        {
            this.action = action;
            setMethod("POST");
        }
        
        /**
         * Posts to a full URL without keep-alive, so the socket is closed after the reply.
         */
        public HTTPResponse post(String remoteHost)
        {
            return post(remoteHost, false);
        }
        
        @Override
        public HTTPResponse post(String remoteHost, int remotePort,
                boolean isKeepAlive)
        {
            ExportResourceHTTPResponse httpResponse = new ExportResourceHTTPResponse();            

            // A fresh response object on the same action, used only for its state-variable
            // accessors. Its status is the one StopTransferResourceAction sets to STOPPED.
            GetTransferProgressResponse transferResponse = new GetTransferProgressResponse(
                    action);
            
            setHost(remoteHost + ":" + remotePort);
            setConnection((isKeepAlive) ? "Keep-Alive" : "close");
            boolean headerOnly = isHeadRequest();
            try
            {
    
                OutputStream out = null;
                InputStream in = null;
    
                if(socket == null)
                {
                    socket = new Socket();
                    // Port 0 lets the system pick any free local port, while the address ties the
                    // outgoing connection to the host interface the server uses. The connect that
                    // follows waits at most 31 seconds.
                    socket.bind(new InetSocketAddress(HostInterface.getInetAddress(), 0));
                    InetSocketAddress remoteAddr = new InetSocketAddress(
                            remoteHost, remotePort);
                    socket.connect(remoteAddr, 31000);
                }
                // A stop that arrives before anything is sent returns an empty response. The outer
                // finally still closes the socket when keep-alive is off.
                if("STOPPED".equals(transferResponse.getTransferStatusStateVar()))
                    return httpResponse;
                out = socket.getOutputStream();
                byte[] headerBuf = getHeader().getBytes();
                out.write(headerBuf);
                // This CRLF ends the header block before the body bytes begin.
                out.write("\r\n".getBytes());
    
                long length = getContentLength();
                InputStream contentInputStream = in = getContentInputStream();
                try
                {
                    transferResponse.setTransferLengthStateVar(0);
                    // The total is the declared content length, which ExportThread took from the
                    // source response.
                    transferResponse.setTransferTotalStateVar(length);
                    int readChunkSize = HTTP.getChunkSize();
                    byte readBuffer[] = new byte[readChunkSize];
                    // Each read asks for at most one chunk and never more than the bytes still
                    // due, so the body never exceeds the Content-Length. Example: with length
                    // 10000 and a 4096-byte chunk size, the reads ask for 4096, 4096 and 1808. A
                    // length of 0 skips the loop and goes straight to the reply.
                    long nRead = contentInputStream.read(
                            readBuffer,
                            0,
                            (readChunkSize < length) ? readChunkSize
                                    : (int)length);
                    long totalReadLength = 0;
                    while((nRead > 0) && (totalReadLength < length))
                    {
                        out.write(readBuffer, 0, (int)nRead);
                        totalReadLength += nRead;
                        transferResponse.setTransferLengthStateVar(totalReadLength);
                        long readRemaining = length - totalReadLength;
                        int readSize = (readChunkSize < readRemaining) ? readChunkSize
                                : (int)readRemaining;
                        // The stop check comes after the write and the progress update. A stop
                        // therefore takes effect at the next chunk boundary, and the bytes already
                        // sent stay counted.
                        if("STOPPED".equals(transferResponse.getTransferStatusStateVar()))
                            break;
                        nRead = contentInputStream.read(readBuffer, 0,
                                readSize);
                    }
                    out.flush();
    
                    // stopped, or the source ended early: the body is not whole, so no reply is awaited
                    if(totalReadLength < length)
                    {
                        // An existing STOPPED status is kept rather than overwritten, so a stop
                        // the client asked for stays distinct from a source that ended short.
                        if(!"STOPPED".equals(transferResponse.getTransferStatusStateVar()))
                            transferResponse.setTransferStatusStateVar("ERROR");
                        return httpResponse;
                    }
                    in = socket.getInputStream();
                    // Only a complete body gets here. The destination's reply is parsed from the
                    // same socket, and its success decides between COMPLETED and ERROR.
                    httpResponse.setContentInputStream(in, headerOnly);
    
                    transferResponse.setTransferStatusStateVar(httpResponse.isSuccessful() ? "COMPLETED" : "ERROR");
                }
                catch(Exception e)
                {
                    // Any failure while sending or reading the reply becomes a synthetic 500 and
                    // an ERROR status; the exception itself is dropped.
                    httpResponse.setStatusCode(500);
                    transferResponse.setTransferStatusStateVar("ERROR");
                }
                finally
                {
                    // Closing and nulling the socket here leaves the outer finally nothing to do
                    // on this path.
                    if(isKeepAlive == false)
                    {
                        try
                        {
                            if(in != null) in.close();
                        }
                        catch(Exception ee)
                        {
                        }
                        try
                        {
                            socket.close();
                        }
                        catch(Exception e)
                        {
                        }

                        socket = null;
                    }
                }
    
            }
            catch(Exception e)
            {
                httpResponse.setStatusCode(500);
                transferResponse.setTransferStatusStateVar("ERROR");
            }
            finally
            {
                // Covers the paths that never reached the inner finally, such as a failed connect
                // or the early STOPPED return.
                if(isKeepAlive == false)
                {
                    try
                    {
                        if(socket != null) socket.close();
                    }
                    catch(Exception e)
                    {
                    }
                    socket = null;
                }
            }
    
            return httpResponse;
        }
        
        public HTTPResponse post(String location, boolean isKeepAlive)
        {
            // Host and port are taken from the location, and the URI is set from it before the
            // call goes to the three-argument post.
            String remoteHost = HTTP.getHost(location);
            int remotePort = HTTP.getPort(location);
            setURI(location, true);
            return post(remoteHost, remotePort, isKeepAlive);
        }
    }

    /**
     * Runs one export after the action has replied. The response it holds is used only to update
     * the shared transfer state.
     */
    private static class ExportThread extends ThreadCore
    {
        final ExportResourceAction action;
        final ExportResourceResponse response;
        final int transferID;
        final ContentDirectory directory;

        ExportThread(ExportResourceAction exportAction,
                ExportResourceResponse response, int transferID,
                ContentDirectory dir)
        {
            this.action = exportAction;
            this.response = response;
            this.transferID = transferID;
            this.directory = dir;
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
                // Only a 200 from the source starts the upload. Any other status marks the
                // transfer ERROR without contacting the destination.
                if(httpResponse.getStatusLine().getStatusCode() == 200)
                {
                    // HttpEntity reports a negative length when the source sends none. The value
                    // is passed on unchanged as the POST's Content-Length and as the transfer
                    // total.
                    final long length = httpResponse.getEntity().getContentLength();
                    InputStream contentStream = httpResponse.getEntity()
                            .getContent();

                    ExportResourceAction.ExportResourceHTTPRequest httpRequest = action.new ExportResourceHTTPRequest(
                            action);
                    httpRequest.setContentLength(length);
                    httpRequest.setContentInputStream(contentStream);
                    // Blocks until the upload finishes or stops. The returned response is not
                    // examined here, so the status left in the state variables is the transfer's
                    // result.
                    httpRequest.post(action
                            .getDestinationURI());
                }
                else
                {
                    // the action has already returned: the failure shows in the transfer status
                    response.setTransferStatusStateVar("ERROR");
                }
                // The SystemUpdateID is copied after either branch, not only after a successful
                // upload.
                int systemUpdateID = directory.getSystemUpdateID();
                response.setSystemUpdateID(systemUpdateID);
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
                // Aborting the GET releases the source connection even when the upload stopped
                // before the body was fully read. The connection manager shutdown then closes the
                // client's connections.
                if(httpGet != null)
                {
                    httpGet.abort();
                }
                httpClient.getConnectionManager().shutdown();
            }

        }
    }
}
