package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.ExportResourceResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.ThreadCore;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

class ExportResourceAction$1 extends ThreadCore
{
    final ExportResourceAction action;
    final ExportResourceResponse response;
    final int transferID;
    final ContentDirectory directory;

    ExportResourceAction$1(ExportResourceAction exportAction,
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
            if(httpResponse.getStatusLine().getStatusCode() == 200)
            {
                final long length = httpResponse.getEntity().getContentLength();
                InputStream contentStream = httpResponse.getEntity()
                        .getContent();

                ExportResourceAction.ExportResourceHTTPRequest httpRequest = action.new ExportResourceHTTPRequest(
                        action);
                httpRequest.setContentLength(length);
                httpRequest.setContentInputStream(contentStream);
                httpRequest.post(action
                        .getDestinationURI());
            }
            else
            {
                // the action has already returned: the failure shows in the transfer status
                response.setTransferStatusStateVar("ERROR");
            }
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
            if(httpGet != null)
            {
                httpGet.abort();
            }
            httpClient.getConnectionManager().shutdown();
        }

    }
}
