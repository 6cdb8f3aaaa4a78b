package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.ImportResourceResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.MonitorFileUtil;
import com.dortenia.mediacenter.core.util.ThreadCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

class ImportResourceAction$1 extends ThreadCore
{
    final ImportResourceAction action;
    final ContentDirectory directory;
    final ImportResourceResponse response;
    final int transferID;

    ImportResourceAction$1(ImportResourceAction importAction,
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
                String uploadDir = directory.getDLNAContext()
                        .getLocalResourceConfiguration().getUploadSavePath()
                        + File.separator;
                String savePath = uploadDir + action.node.getTitle();
                File saveFile = new File(savePath);
                boolean result = isInsideFolder(new File(uploadDir), saveFile)
                        && MonitorFileUtil.copy(contentStream, length,
                        saveFile, action, false);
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
