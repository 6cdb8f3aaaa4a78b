/*
 * Runs one upload on the caller's thread: it opens the source, resets the record's progress and
 * marks it TRANSFERING, lets the listener refuse a first run, then streams the source as a POST
 * body through a wrapper that counts bytes and checks for stop. Every path ends by storing
 * SUCCESSED or FAILED with the final size, then calls the listener's onUpdate, the task callback
 * and the listener's onStop, in that order. stop() works from another thread through a volatile
 * flag and by aborting the running POST.
 */
package com.dortenia.mediacenter.dlna.dmt.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.dlna.dmt.AbstractTransferTask;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

/**
 * Sends the source, a local file or the content of an http URL, to the destination URL in one
 * POST with the item's MIME type. An upload always starts from zero.
 */
public class UploadTask extends AbstractTransferTask
{
    public static final Log logger = LogFactory.getLog(UploadTask.class);
    
    /**
     * Set by stop() on one thread and read by the upload stream on another, hence volatile;
     * nothing clears it, so once stopped the task stays stopped.
     */
    private volatile boolean stopped;
    
    /**
     * stop() may find this null before the request is built; then only the flag ends the upload,
     * at its next read.
     */
    private volatile HttpPost post;
    
    /**
     * Counts blocks read over the task's life; it is the clock for the save and notify intervals
     * in onUpdate.
     */
    private long updateCount = 0;
    
    public UploadTask(TransferDao transferDao, TransferProgressDao progressDao)
    {
        super(transferDao, progressDao);
    }
    
    @Override
    public void execute()
    {
        logger.debug("Upload, Source URL: " + transferItem.getSourceURL());
        HttpClient client = HttpUtil.getDefaultHttpClient();
        // A second client fetches an http source, so its connection stays open while the
        // destination POST reads from it.
        HttpClient sourceClient = HttpUtil.getDefaultHttpClient();
        InputStream is = null;
        boolean result = false;
        try
        {
            long length;
            String source = transferItem.getSourceURL();
            // Any other source is read as a local path; a missing file throws
            // FileNotFoundException, caught below, and the upload ends FAILED.
            if (source.startsWith("http://") || source.startsWith("https://"))
            {
                HttpResponse response = sourceClient.execute(new HttpGet(source));
                if (!HTTPStatus.isSuccessful(response.getStatusLine().getStatusCode()))
                {
                    // Thrown so a non-2xx source lands in the catch and is stored as FAILED
                    // instead of having that response's body sent on.
                    throw new IOException("source status " + response.getStatusLine().getStatusCode());
                }
                is = response.getEntity().getContent();
                // Negative when the source sends no Content-Length.
                length = response.getEntity().getContentLength();
            }
            else
            {
                is = new FileInputStream(new File(source));
                length = new File(source).length();
            }
            
            Map<String, Object> values = new HashMap<String, Object>();
            // Only a known, positive length replaces the stored total; for an empty or unsized
            // source the previous total_size stays.
            if (length > 0)
            {
                transferItem.setFileSize(length);
                values.put("total_size", length);
            }
            values.put("current_size", 0);
            values.put("status", TransferStatus.TRANSFERING);
            values.put("last_modified", System.currentTimeMillis());
            // Saved before the listener is asked, so even a refused upload is stored with zero
            // progress and TRANSFERING until the end overwrites the status with FAILED.
            getTransferDao().update(transferItem.getId(), values);
            transferItem.setTransferSize(0);
            // As with downloads, only a new transfer asks the listener, which may refuse it.
            boolean refused = transferItem.getTransferStatus() == TransferStatus.WAITING && null != transferListener
                    && !transferListener.onStart(transferItem, false);
            // The in-memory status is read above before it is overwritten here, so WAITING marks a
            // first run; a resumed or retried item skips onStart.
            transferItem.setTransferStatus(TransferStatus.TRANSFERING);
            // A refused upload sends nothing; result stays false and it ends FAILED, like an
            // error.
            if (!refused)
            {
                // Wrapping the source makes each bulk read both the stop check and the progress
                // count; throwing on stop makes client.execute fail into the catch.
                InputStreamEntity entity = new InputStreamEntity(new FilterInputStream(is)
                {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        if (stopped)
                        {
                            throw new IOException("upload stopped");
                        }
                        int size = super.read(b, off, len);
                        if (size > 0)
                        {
                            onUpdate(size);
                        }
                        return size;
                    }
                }, length);
                // The item's MIME type is the content type; a negative length passed above marks
                // the body length as unknown to HttpClient.
                entity.setContentType(transferItem.getMimeType());
                // Stored in the field just before execution so stop() can abort the request while
                // it runs.
                post = new HttpPost(transferItem.getDestURL());
                post.setEntity(entity);
                HttpResponse response = client.execute(post);
                logger.debug("Upload status: " + response.getStatusLine().getStatusCode());
                // !stopped is checked again, so a stop that lands after the last read still counts
                // as failure.
                result = !stopped && HTTPStatus.isSuccessful(response.getStatusLine().getStatusCode());
            }
        }
        catch (Exception e)
        {
            logger.error("Upload Error: " + e.getMessage(), e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
            // Both clients are shut down on every path, releasing their connections.
            client.getConnectionManager().shutdown();
            sourceClient.getConnectionManager().shutdown();
        }
        
        transferItem.setTransferStatus(result ? TransferStatus.SUCCESSED : TransferStatus.FAILED);
        getTransferDao().updateStatus(transferItem.getId(), transferItem.getTransferStatus());
        // Stores the exact byte count, since onUpdate saves it only at intervals.
        getTransferDao().updateTransferSize(transferItem.getId(), transferItem.getTransferSize());
        if (null != transferListener)
        {
            transferListener.onUpdate(transferItem);
        }
        // There is no null check here, so setTaskCallback must be called before execute; the
        // callback runs before the listener's onStop.
        taskListener.onTaskCompleted(result);
        if (null != transferListener)
        {
            transferListener.onStop(transferItem, result);
        }
        logger.debug("Upload completed. result: " + result);
    }
    
    /**
     * Saves the size sent every SAVE_POINT_RATE blocks, and tells the listener every UPDATE_RATE
     * blocks, as DownloadTask does.
     */
    private void onUpdate(int size)
    {
        transferItem.setTransferSize(transferItem.getTransferSize() + size);
        // With a save interval of N, blocks N, 2N and so on store the size; up to N − 1 blocks
        // between saves exist only in memory until execute stores the final size.
        if (++updateCount % DownloadTask.SAVE_POINT_RATE == 0)
        {
            getTransferDao().updateTransferSize(transferItem.getId(), transferItem.getTransferSize());
        }
        if (null != transferListener && updateCount % DownloadTask.UPDATE_RATE == 0)
        {
            transferListener.onUpdate(transferItem);
        }
    }
    
    @Override
    public void stop()
    {
        // Set first, so a read that misses the abort still throws at its next block.
        stopped = true;
        if (post != null)
        {
            post.abort();
        }
    }
}
