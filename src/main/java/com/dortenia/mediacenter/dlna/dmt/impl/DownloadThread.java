package com.dortenia.mediacenter.dlna.dmt.impl;

import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads one part of a DownloadTask: the stream is written into the file at the part's
 * current position, and each block is reported to the task.
 */
public class DownloadThread extends Thread
{
    public static final int BUFFER_SIZE = 8192;
    
    private DownloadTask task;
    
    private TransferItem transferItem;
    
    private TransferProgressItem progress;
    
    private volatile boolean stopped;
    
    private boolean successful;
    
    public DownloadThread(DownloadTask task, TransferItem transferItem, TransferProgressItem progress)
    {
        this.task = task;
        this.transferItem = transferItem;
        this.progress = progress;
    }
    
    /**
     * Requests the rest of this part on its own connection and reports the result to the task.
     */
    @Override
    public void run()
    {
        HttpClient client = HttpUtil.getDefaultHttpClient();
        HttpGet get = new HttpGet(transferItem.getSourceURL());
        get.setHeader("Range", "bytes=" + progress.getCurrentPos() + "-" + (progress.getEndPos() - 1));
        boolean result = false;
        try
        {
            result = download(progress, client.execute(get).getEntity().getContent(),
                    new File(transferItem.getDestURL()), false);
        }
        catch (IOException e)
        {
            DownloadTask.logger.error("Download part failed: " + e.getMessage(), e);
        }
        finally
        {
            get.abort();
            client.getConnectionManager().shutdown();
        }
        task.onCompleted(result);
    }
    
    /**
     * Writes until the end of the part, or until the stream ends when it is chunked. Returns
     * false when stopped, on an I/O error, or when a sized part ends short.
     */
    public boolean download(TransferProgressItem progress, InputStream is, File destFile, boolean isChunked)
    {
        RandomAccessFile file = null;
        successful = false;
        try
        {
            file = new RandomAccessFile(destFile, "rw");
            file.seek(progress.getCurrentPos());
            byte[] buffer = new byte[BUFFER_SIZE];
            while (!stopped)
            {
                int max = isChunked ? BUFFER_SIZE
                        : (int) Math.min(BUFFER_SIZE, progress.getEndPos() - progress.getCurrentPos());
                int length = max > 0 ? is.read(buffer, 0, max) : -1;
                if (length == -1)
                {
                    break;
                }
                file.write(buffer, 0, length);
                progress.setCurrentPos(progress.getCurrentPos() + length);
                task.onUpdate(progress, length, isChunked ? progress.getCurrentPos() : progress.getEndPos());
            }
            successful = !stopped && (isChunked || progress.getCurrentPos() == progress.getEndPos());
        }
        catch (IOException e)
        {
            DownloadTask.logger.error("Download write failed: " + e.getMessage(), e);
        }
        finally
        {
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException e)
                {
                    successful = false;
                }
            }
        }
        return successful;
    }
    
    public boolean isSuccessful()
    {
        return successful;
    }
    
    public void stopSelf()
    {
        stopped = true;
    }
}
