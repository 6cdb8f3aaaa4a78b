/*
 * Downloads a transfer item's source URL over HTTP into its destination file, resuming with a
 * Range request when bytes are already stored. It starts over when the server ignores that Range.
 * execute sets up the request and records size, MIME type and names through the transfer DAO. It
 * then loads or builds per-range progress rows and hands the response stream to DownloadThread
 * workers. Workers report back through the synchronized onUpdate and onCompleted, which share
 * transferredBytes, updateCount and finishedThreads. A non-2xx status, a refused start or any
 * exception marks the item FAILED and notifies the listeners.
 */
package com.dortenia.mediacenter.dlna.dmt.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.CollectionUtils;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.dlna.dmt.AbstractTransferTask;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferProgressItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask extends AbstractTransferTask
{
    public static final Log logger = LogFactory.getLog(DownloadTask.class);
    
    /**
     * Sizes at or below this many bytes (1,048,576) always get a single thread.
     */
    public static final int MIN_MUTIPLE_THREAD_FILESIZE = 1024 * 1024;
    
    public static final int THREAD_NUM = 1;
    
    /**
     * Number of onUpdate calls between writes of the running size and position to the DAOs.
     */
    public static final int SAVE_POINT_RATE = 30;
    
    /**
     * The transfer listener hears every UPDATE_RATE-th onUpdate call.
     */
    public static final int UPDATE_RATE = 3;
    
    /**
     * Expected total size, counting any prefix already on disk; stays non-positive when the length
     * is unknown.
     */
    private long fileSize = 0;
    
    /**
     * Last content length passed to onUpdate, used when fileSize is unknown.
     */
    private long lastReportedSize = 0;
    
    private long transferredBytes = 0;
    
    private long updateCount = 0;
    
    private int finishedThreads = 0;
    
    private int threadCount;
    
    private DownloadThread[] threads;
    
    private List<TransferProgressItem> progressItems;
    
    public DownloadTask(TransferDao transferDao,
            TransferProgressDao progressDao)
    {
        super(transferDao,progressDao);
    }
    
    /**
     * taskListener is called with no null check; transferListener only when set.
     */
    private void notifyFinished(TransferItem item, boolean result)
    {
        taskListener.onTaskCompleted(result);
        if (null != transferListener)
        {
            transferListener.onStop(transferItem, result);
        }
    }
    
    private boolean isAllFinished()
    {
        return finishedThreads == threadCount;
    }
    
    /**
     * A slot that was never filled counts as a failure, so an unfilled threads array cannot report
     * success.
     */
    private boolean isAllSuccessful()
    {
        for (int i = 0; i < threads.length; i++)
        {
            if (threads[i] == null || !threads[i].isSuccessful())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Writes the running size and the current position of every progress row; onUpdate persists
     * only the row that reported.
     */
    private void saveProgress()
    {
        getTransferDao().updateTransferSize(transferItem.getId(), transferredBytes);
        for (TransferProgressItem progress : progressItems)
        {
            getProgressDao().updateCurrentPos(progress.getId(), progress.getCurrentPos());
        }
    }
    
    private long sumTransferSize()
    {
        long size = 0;
        for (TransferProgressItem progress : progressItems)
        {
            size += progress.getTransferSize();
        }
        return size;
    }
    
    @SuppressWarnings("resource")
    @Override
    public void execute()
    {
        logger.debug("Download, Source URL: " + transferItem.getSourceURL());
        HttpClient client = HttpUtil.getDefaultHttpClient();
        HttpGet get = null;
        InputStream is = null;
        try
        {
            finishedThreads = 0;
            get = new HttpGet(transferItem.getSourceURL());
            get.setHeader("transferMode.dlna.org", "Background");
            if (transferItem.getTransferStatus() == TransferStatus.RENEW)
            {
                // A retry starts again from zero, so it asks for no Range.
                transferItem.setTransferSize(0);
            }
            if (transferItem.getTransferSize() > 0)
            {
                get.setHeader("Range", "bytes=" + transferItem.getTransferSize() + "-");
            }
            
            HttpResponse response = client.execute(get);
            logger.debug("Request status: " + response.getStatusLine().getStatusCode());
            if (HTTPStatus.isSuccessful(response.getStatusLine().getStatusCode()))
            {
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                // A server that ignores the Range sends the whole content, so it is written anew.
                if (transferItem.getTransferSize() > 0 && response.getStatusLine().getStatusCode() != 206)
                {
                    transferItem.setTransferStatus(TransferStatus.RENEW);
                    transferItem.setTransferSize(0);
                }
                
                // Example: a resume at 4000 bytes answered with 206 and Content-Length 6000 gives
                // 10000. After a 200 the size was reset above, so this is just the full length.
                fileSize = entity.getContentLength();
                fileSize += transferItem.getTransferSize();
                Header[] transferEncodings = response.getHeaders("Transfer-Encoding");
                boolean isChunked = false;
                if (transferEncodings != null && transferEncodings.length > 0)
                {
                    String value = transferEncodings[0].getValue();
                    isChunked = "Chunked".equalsIgnoreCase(value);
                }
                
                File destFile = new File(transferItem.getDestURL());
                
                Map<String, Object> values = new HashMap<String, Object>();
                // total_size is stored only when the length is known.
                if (fileSize > 0)
                {
                    values.put("total_size", fileSize);
                }
                // A MIME type already on the item is not overwritten.
                if (null == transferItem.getMimeType() && null != entity.getContentType())
                {
                    values.put("mime_type", entity.getContentType().getValue());
                }
                values.put("filename", destFile.getName());
                if (StringUtils.isEmptyObj(transferItem.getTitle()))
                {
                    values.put("title", destFile.getName());
                }
                // Records the resume offset, which is 0 after any reset above.
                values.put("current_size", transferItem.getTransferSize());
                values.put("last_modified", System.currentTimeMillis());
                getTransferDao().update(transferItem.getId(), values);
                transferItem.setFileSize(fileSize);
                
                if (!destFile.getParentFile().exists())
                {
                    destFile.getParentFile().mkdirs();
                }
                // Tells onStart whether the destination already existed, and decides the
                // truncation below.
                boolean isExist = true;
                if (!destFile.exists())
                {
                    destFile.createNewFile();
                    isExist = false;
                }
                logger.debug("Download init successed. ");
                // CONTINUE keeps the stored progress rows so the ranges resume where they stopped.
                if (transferItem.getTransferStatus() == TransferStatus.CONTINUE)
                {
                    logger.debug("Download continue. ");
                }
                else if (transferItem.getTransferStatus() == TransferStatus.RENEW)
                {
                    // Clears the stored size and progress rows; fresh rows are built at the query
                    // below.
                    getTransferDao().updateTransferSize(transferItem.getId(), 0);
                    getProgressDao().delete(transferItem.getId());
                    logger.debug("Download again. ");
                }
                else
                {
                    logger.debug("Download beginning. ");
                    if (null != transferListener)
                    {
                        // The listener may refuse a new download. The item is then marked FAILED
                        // with reason 1009 and reported finished without success.
                        if (!transferListener.onStart(transferItem, isExist))
                        {
                            values = new HashMap<String, Object>();
                            values.put("status", TransferStatus.FAILED);
                            values.put("reason", 1009);
                            getTransferDao().update(transferItem.getId(), values);
                            notifyFinished(transferItem, false);
                            return;
                        }
                    }
                }
                if (isExist && transferItem.getTransferSize() == 0)
                {
                    // Only a resume (a Range the server honoured) keeps the stored bytes; any other
                    // download writes the file anew, so no tail of a longer old file stays.
                    new FileOutputStream(destFile).close();
                }
                
                // Marked TRANSFERING only after the start check, so a refused download never shows
                // this status.
                transferItem.setTransferStatus(TransferStatus.TRANSFERING);
                getTransferDao().updateStatus(transferItem.getId(), TransferStatus.TRANSFERING);
                
                threadCount = THREAD_NUM;
                
                // Small and chunked bodies use one thread. With THREAD_NUM at 1, threadCount is 1
                // on every path.
                if (fileSize <= MIN_MUTIPLE_THREAD_FILESIZE || isChunked)
                {
                    threadCount = 1;
                    // HttpEntity reports an unknown length as a negative value, so a fresh
                    // non-chunked body without Content-Length gives -1 here. The exception is
                    // caught below and marks the item FAILED.
                    if (fileSize <= 0 && !isChunked)
                    {
                        throw new RuntimeException("invalid content length.");
                    }
                }
                
                progressItems = getProgressDao().query(transferItem.getId());
                if (CollectionUtils.isEmpty(progressItems))
                {
                    progressItems = saveInitTransferProgress(threadCount, fileSize);
                }
                else if (progressItems.size() != threadCount)
                {
                    destFile.createNewFile();
                    getTransferDao().updateTransferSize(transferItem.getId(), 0);
                    getProgressDao().delete(transferItem.getId());
                    progressItems = saveInitTransferProgress(threadCount, fileSize);
                }
                
                // Starts from the bytes the rows already record, so resumed bytes count toward the
                // total.
                transferredBytes = sumTransferSize();
                threads = new DownloadThread[threadCount];
                // One thread runs on the calling thread with the open response stream; its result
                // goes straight to onCompleted before the finally block closes the request.
                if (threadCount == 1)
                {
                    TransferProgressItem progress = progressItems.get(0);
                    threads[0] = new DownloadThread(this, transferItem, progress);
                    onCompleted(threads[0].download(progress, is, destFile, isChunked));
                    return;
                }
                
                // Each progress row gets its own started DownloadThread, and execute returns
                // without waiting for them.
                for (int i = 0; i < threadCount; i++)
                {
                    TransferProgressItem progress = progressItems.get(i);
                    threads[i] = new DownloadThread(this, transferItem, progress);
                    threads[i].start();
                }
            }
            else
            {
                // 传输失败
                transferItem.setTransferStatus(TransferStatus.FAILED);
                // A non-2xx status ends the task as failed with nothing written to the file.
                getTransferDao().updateStatus(transferItem.getId(), TransferStatus.FAILED);
                notifyFinished(transferItem, false);
            }
        }
        catch (Exception e)
        {
            // Catches I/O and DAO errors as well as the invalid-length exception thrown above.
            logger.error("Download Error: " + e.getMessage(), e);
            transferItem.setTransferStatus(TransferStatus.FAILED);
            getTransferDao().updateStatus(transferItem.getId(), TransferStatus.FAILED);
            notifyFinished(transferItem, false);
        }
        finally
        {
            // Runs on every path, including the early returns, aborting the request and shutting
            // down this client's connection manager.
            if (get != null)
            {
                get.abort();
            }
            client.getConnectionManager().shutdown();
        }
    }
    
    public long getContentLength()
    {
        // Chunked transfers have no fileSize, so the size last reported by a worker is used.
        return fileSize <= 0 ? lastReportedSize : fileSize;
    }
    
    public synchronized void onCompleted(boolean isSuccessful)
    {
        // One failed part stops every thread and marks the item FAILED at once, even while other
        // parts are still running.
        if (!isSuccessful)
        {
            stop();
            getTransferDao().updateStatus(transferItem.getId(), TransferStatus.FAILED);
        }
        // Counted under the monitor, so concurrent completions cannot lose an increment.
        ++finishedThreads;
        if (isAllFinished())
        {
            // The final status is SUCCESSED only if every slot exists and reports success; all
            // rows are then saved and the listener gets one last update.
            transferItem.setTransferSize(transferredBytes);
            boolean result = isAllSuccessful();
            transferItem.setTransferStatus(result ? TransferStatus.SUCCESSED : TransferStatus.FAILED);
            getTransferDao().updateStatus(transferItem.getId(), transferItem.getTransferStatus());
            saveProgress();
            if (null != transferListener)
            {
                transferListener.onUpdate(transferItem);
            }
            notifyFinished(transferItem, result);
            logger.debug("Download completed. result: " + result);
        }
        else
        {
            logger.debug("Part of the download is complete. ");
        }
    }
    
    public synchronized void onUpdate(TransferProgressItem progress, int size, long contentLength)
    {
        transferredBytes += size;
        lastReportedSize = contentLength;
        
        // Example with SAVE_POINT_RATE 30: calls 1 to 29 only add bytes. The 30th writes the size
        // and this row's position, then resets the counter to 0.
        if (++updateCount % SAVE_POINT_RATE == 0)
        {
            getTransferDao().updateTransferSize(transferItem.getId(), transferredBytes);
            getProgressDao().updateCurrentPos(progress.getId(), progress.getCurrentPos());
            updateCount = 0;
        }
        transferItem.setTransferSize(transferredBytes);
        transferItem.setFileSize(getContentLength());
        // The counter is checked after any reset, so the listener fires on counts 3, 6 and so on
        // up to 27, and again on the 30th call, when the counter has just returned to 0.
        if (null != transferListener && updateCount % UPDATE_RATE == 0)
        {
            transferListener.onUpdate(transferItem);
        }
    }
    
    public List<TransferProgressItem> saveInitTransferProgress(int threadCount, long fileSize)
    {
        TransferProgressItem item = null;
        // Integer division leaves the remainder to the last range. Example: fileSize 10 over 3
        // threads gives unit 3 and ranges 0-3, 3-6, 6-10.
        long unitLength = fileSize / threadCount;
        for (int i = 0; i < threadCount; ++i)
        {
            item = new TransferProgressItem();
            item.setTransferId(transferItem.getId());
            item.setStartPos(i * unitLength);
            item.setCurrentPos(i * unitLength);
            // The last end is fileSize itself, which is non-positive for a chunked body of unknown
            // length.
            if (i == threadCount - 1)
            {
                item.setEndPos(fileSize);
            }
            else
            {
                item.setEndPos((i + 1) * unitLength);
            }
            getProgressDao().insert(item);
        }
        // Returns the rows as re-read from the DAO rather than the objects built here.
        return getProgressDao().query(transferItem.getId());
    }
    
    @Override
    public void stop()
    {
        // threads stays null until execute builds it, so a stop before then does nothing.
        if (threads != null)
        {
            for (int i = 0; i < threads.length; i++)
            {
                threads[i].stopSelf();
            }
        }
    }
    
}
