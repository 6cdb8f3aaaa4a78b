/*
 * Runs downloads and uploads one at a time from a queue backed by a SQLite database. The download
 * and upload methods insert a WAITING row through TransferDao and append the item to the in-memory
 * queue. start opens the database and launches one background TransferThread, which prunes old
 * rows, reloads incomplete items, waits on the queue's monitor and passes the head item to
 * processNextTask. The task it creates calls onTaskCompleted, which clears currentItem and
 * currentTask and wakes the worker. The queue object locks the list, currentItem and currentTask;
 * this instance's monitor guards the thread handoff.
 */
package com.dortenia.mediacenter.dlna.dmt.impl;

import android.os.Process;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.CollectionUtils;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.util.LocalStorageProvider;
import com.dortenia.mediacenter.dlna.dmt.AbstractTransferTask;
import com.dortenia.mediacenter.dlna.dmt.DigitalMediaTransfer;
import com.dortenia.mediacenter.dlna.dmt.ITransferListener;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;
import com.dortenia.mediacenter.dlna.dmt.model.TransferType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DigitalMediaTransferImpl implements DigitalMediaTransfer,
        AbstractTransferTask.TaskCallback
{
    /**
     * Worker thread; only the one stored in transferThread may run, and it clears that field and
     * closes the database itself when it exits.
     */
    private class TransferThread extends Thread
    {
        public TransferThread()
        {
            super("Transfer Service");
        }

        @Override
        public void run()
        {
            // Lowers this thread to background scheduling priority before any database work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            cleanOldTransfers();

            while (true)
            {
                synchronized (DigitalMediaTransferImpl.this)
                {
                    // Enforces the one-worker rule: only the thread registered in transferThread
                    // may continue.
                    if (transferThread != this)
                    {
                        throw new IllegalStateException(
                                "multiple TransferThreads in TransferService");
                    }

                    // startTransferThread sets restartRequested under this same monitor, so a
                    // start racing with shutdown either gives this thread another pass or finds
                    // transferThread null and spawns a new one. On exit the DAO is closed and
                    // dropped so that the next initDatabase reopens it.
                    if (!restartRequested)
                    {
                        transferThread = null;
                        androidDao.close();
                        androidDao = null;
                        logger.debug("Transfer service finished. ");
                        break;
                    }

                    restartRequested = false;
                }

                synchronized (queue)
                {
                    // The queue is rebuilt from the database's incomplete rows on each pass;
                    // download and upload insert and enqueue under this same lock, so a new item
                    // is not added twice.
                    List<TransferItem> uncompleteItems = transferDao
                            .queryUnCompleteItem();
                    queue.clear();
                    queue.addAll(uncompleteItems);
                }

                // queueReady permits the worker to start a task; it is cleared before
                // processNextTask and set again by onTaskCompleted, or by processNextTask when no
                // task is created.
                queueReady = true;

                logger.debug("Init service completed. ");

                // process queued transfers while running
                while (running)
                {
                    synchronized (queue)
                    {
                        // Sleeps until there is both an item and permission to start; enqueue,
                        // onTaskCompleted and stop call notifyAll. An InterruptedException is
                        // swallowed and the condition is simply checked again.
                        while (running && (!queueReady || queue.isEmpty()))
                        {
                            try
                            {
                                queue.wait();
                            }
                            catch (InterruptedException e)
                            {

                            }
                        }
                        // After stop() no further task is started.
                        if (!running)
                        {
                            break;
                        }
                    }

                    // we have something to do
                    queueReady = false;
                    // Called outside the synchronized block; processNextTask takes the queue lock
                    // itself while choosing the item.
                    processNextTask();
                }
            }
        }
    }

    public static final Log logger            = LogFactory
                                                       .getLog(DigitalMediaTransferImpl.class);

    public static final String DATABASE_NAME  = "Transfers.db";

    /**
     * Upper bound on the rows kept by cleanOldTransfers.
     */
    public static final int MAX_TRANSFERS     = 100;

    /**
     * Age limit in days for cleanOldTransfers, compared against last_modified in milliseconds.
     */
    public static final int MAX_ALIVE_DAY     = 2;

    private DLNAContext context;

    private AndroidDaoImpl androidDao;

    /**
     * Compound steps and every iteration also synchronize on this list explicitly, and its monitor
     * carries the wait/notify handoff with the worker.
     */
    private List<TransferItem> queue           = Collections
                                                       .synchronizedList(new ArrayList<TransferItem>());

    /**
     * Set by startTransferThread and cleared by the worker, both under this instance's monitor; it
     * decides whether the worker runs another pass or exits.
     */
    private boolean restartRequested;

    /**
     * Volatile because it is written by caller threads inside the queue lock and by the worker
     * outside it.
     */
    private volatile boolean queueReady;

    private TransferThread transferThread;

    /**
     * Set by start and cleared by stop; the worker's inner loop ends once it is false.
     */
    private boolean running                    = false;

    private ITransferListener transferListener;

    private TransferDao transferDao;

    private TransferProgressDao transferProgressDao;

    // current transfer item
    private TransferItem currentItem;

    // current transfer task
    private AbstractTransferTask currentTask;

    public DigitalMediaTransferImpl(DLNAContext dlnaContext)
    {
        this.context = dlnaContext;
    }

    /**
     * Linear search returning the first item with this id, or null; callers hold the queue lock,
     * so the size stays stable during the loop.
     */
    private TransferItem findItem(int id)
    {
        int size = queue.size();
        for (int i = 0; i < size; i++)
        {
            TransferItem item = queue.get(i);
            if (item.getId() == id)
            {
                return item;
            }
        }

        return null;
    }

    private void initDatabase()
    {
        // Opens the database only when no DAO is open; the worker nulls androidDao on exit, so a
        // later start reopens it. TransferDao is built before TransferProgressDao, whose trigger
        // is declared on the transfer table.
        if (androidDao == null)
        {
            androidDao = new AndroidDaoImpl(context.getContext(), DATABASE_NAME, false);
            transferDao = new TransferDao(androidDao);
            transferProgressDao = new TransferProgressDao(androidDao);
        }
    }

    private void enqueue(TransferItem transferItem)
    {
        // Callers that already hold the queue lock re-enter it here, since Java monitors are
        // reentrant.
        synchronized (queue)
        {
            queue.add(transferItem);
            queue.notifyAll();
        }
    }

    private void startTransferThread()
    {
        synchronized (this)
        {
            // Set even when a thread already exists, so a worker that is about to exit runs
            // another pass instead.
            restartRequested = true;
            if (transferThread == null)
            {
                transferThread = new TransferThread();
                transferThread.start();
            }
        }
    }

    @Override
    public boolean continueTransfer(int id)
    {
        synchronized (queue)
        {
            // For the item in progress, only a FAILED or PAUSED status is reset. The item is
            // queued again because processNextTask already removed it from the queue.
            if (currentItem != null && currentItem.getId() == id)
            {
                if (currentItem.getTransferStatus() == TransferStatus.FAILED
                        || currentItem.getTransferStatus() == TransferStatus.PAUSED)
                {
                    enqueue(currentItem);
                    currentItem.setTransferStatus(TransferStatus.CONTINUE);
                    transferDao.updateStatus(id, TransferStatus.CONTINUE);

                    logger.debug("Continue to transfer current item, id: " + id);
                }
            }
            else
            {
                TransferItem item = findItem(id);
                boolean needToEnqueue = false;

                // An item that is neither current nor queued is loaded from the database and
                // queued; a queued item only gets its status changed, since processNextTask
                // accepts CONTINUE when it reaches it.
                if (item == null)
                {
                    List<TransferItem> transferItems = transferDao.queryById(id);
                    if (!CollectionUtils.isEmpty(transferItems))
                    {
                        item = transferItems.get(0);
                        needToEnqueue = true;
                    }
                }

                // SUCCESSED items are left untouched; true is returned whether or not an item was
                // found or changed.
                if (item != null && item.getTransferStatus() != TransferStatus.SUCCESSED)
                {
                    item.setTransferStatus(TransferStatus.CONTINUE);
                    transferDao.updateStatus(id, TransferStatus.CONTINUE);

                    if (needToEnqueue)
                    {
                        enqueue(item);
                    }

                    notifyUpdate(item);

                    logger.debug("Continue to transfer item, id: " + id);
                }
            }
        }

        return true;
    }

    @Override
    public boolean deleteAllTransfer()
    {
        synchronized (queue)
        {
            // The running task is stopped before the rows are deleted; currentItem and currentTask
            // are not cleared here.
            if (currentTask != null)
            {
                currentTask.stop();
            }

            transferDao.delete();

            queue.clear();
        }

        return true;
    }

    @Override
    public boolean deleteAllTransfer(TransferStatus status)
    {
        synchronized (queue)
        {
            // if delete current item
            if (currentItem != null && currentItem.getTransferStatus() == status)
            {
                if (currentTask != null)
                {
                    currentTask.stop();
                }
            }

            transferDao.delete(status);

            // Iterating a Collections.synchronizedList requires holding its lock, which the
            // enclosing block provides; removing through the iterator avoids
            // ConcurrentModificationException.
            for (Iterator<TransferItem> iterator = queue.iterator(); iterator.hasNext();)
            {
                TransferItem item = iterator.next();
                if (item.getTransferStatus() == status)
                {
                    iterator.remove();
                }
            }
        }

        return true;
    }

    @Override
    public boolean deleteTransfer(int id)
    {
        synchronized (queue)
        {
            // if delete current item
            if (currentItem != null && currentItem.getId() == id)
            {
                if (currentTask != null)
                {
                    currentTask.stop();
                }
            }

            transferDao.delete(id);
            for (Iterator<TransferItem> iterator = queue.iterator(); iterator.hasNext();)
            {
                TransferItem item = iterator.next();
                if (item.getId() == id)
                {
                    iterator.remove();
                    // Only the first queued item with this id is removed.
                    break;
                }
            }
        }

        return true;
    }

    @Override
    public boolean download(String url, File destFile)
    {
        return download(url, destFile, null);
    }

    @Override
    public boolean download(String url, File destFile, String mimeType)
    {
        // -1 marks an unknown size; the six-argument form skips setFileSize for any size of zero
        // or less.
        return download(url, destFile, mimeType, -1);
    }

    @Override
    public boolean download(String url, File destFile, String mimeType, long fileSize)
    {
        return download(url, destFile, null, null, mimeType, fileSize);
    }

    @Override
    public boolean download(String url, File destFile, String sourceUser,
            String sourcePasswd, String mimeType, long fileSize)
    {
        TransferItem transferItem = new TransferItem();
        // Title and file name both come from the destination file's name; the user and password
        // arguments are stored in sourceName and destName.
        transferItem.setTitle(destFile.getName());

        if (fileSize > 0)
        {
            transferItem.setFileSize(fileSize);
        }

        transferItem.setFileName(destFile.getName());
        transferItem.setSourceURL(url);
        transferItem.setDestURL(destFile.getPath());
        transferItem.setSourceName(sourceUser);
        transferItem.setDestName(sourcePasswd);
        transferItem.setMimeType(mimeType);
        transferItem.setTransferStatus(TransferStatus.WAITING);
        transferItem.setTransferType(TransferType.DOWNLOAD);
        // Inserted and queued under the queue lock, so that the worker's reload from the database
        // cannot queue the item a second time.
        synchronized (queue)
        {
            boolean result = transferDao.insert(transferItem);
            enqueue(transferItem);
            return result;
        }
    }

    @Override
    public boolean isRunning()
    {
        return running;
    }

    @Override
    public void onTaskCompleted(boolean isSuccessed)
    {
        // if download completed, let the media scanner pick up the file
        if (isSuccessed && currentItem != null
                && currentItem.getTransferType() == TransferType.DOWNLOAD)
        {
            LocalStorageProvider.scanMediaFile(context.getContext(),
                    currentItem.getDestURL());
        }

        synchronized (queue)
        {
            logger.debug("TransferService, CurrentTask " + currentItem.getId()
                    + " completed. ");

            currentItem = null;
            currentTask = null;

            // Re-arms the worker so that its wait in TransferThread can start the next item.
            queueReady = true;
            queue.notifyAll();
        }
    }

    @Override
    public List<TransferItem> queryDownloadList()
    {
        return transferDao.queryListByTransferType(TransferType.DOWNLOAD);
    }

    @Override
    public List<TransferItem> queryTransferList()
    {
        return transferDao.query();
    }

    @Override
    public List<TransferItem> queryUploadList()
    {
        return transferDao.queryListByTransferType(TransferType.UPLOAD);
    }

    @Override
    public boolean restart()
    {
        // Restarting is refused; after stop, calling start again sets restartRequested and runs
        // the worker loop once more.
        throw new UnsupportedOperationException("it does't support restart. ");
    }

    @Override
    public boolean retryTransfer(int id)
    {
        synchronized (queue)
        {
            // Same flow as continueTransfer, but the status becomes RENEW, which processNextTask
            // also accepts.
            if (currentItem != null && currentItem.getId() == id)
            {
                if (currentItem.getTransferStatus() == TransferStatus.FAILED
                        || currentItem.getTransferStatus() == TransferStatus.PAUSED)
                {
                    enqueue(currentItem);
                    currentItem.setTransferStatus(TransferStatus.RENEW);
                    transferDao.updateStatus(id, TransferStatus.RENEW);
                    return true;
                }
            }
            else
            {
                TransferItem item = findItem(id);
                boolean needToEnqueue = false;

                if (item == null)
                {
                    List<TransferItem> transferItems = transferDao.queryById(id);
                    if (!CollectionUtils.isEmpty(transferItems))
                    {
                        item = transferItems.get(0);
                        needToEnqueue = true;
                    }
                }

                if (item != null && item.getTransferStatus() != TransferStatus.SUCCESSED)
                {
                    item.setTransferStatus(TransferStatus.RENEW);
                    transferDao.updateStatus(id, TransferStatus.RENEW);

                    if (needToEnqueue)
                    {
                        enqueue(item);
                    }

                    notifyUpdate(item);
                    return true;
                }
            }
        }

        return true;
    }

    private void notifyUpdate(TransferItem item)
    {
        if (transferListener != null)
        {
            transferListener.onUpdate(item);
        }
    }

    // clean old transfers: outdated transfer items are removed and only the
    // last MAX_TRANSFERS transfers are kept
    private void cleanOldTransfers()
    {
        // first, delete outdated transfer items
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append("transfer");
        sql.append(" WHERE ");
        sql.append("last_modified");
        sql.append(" < ");
        // The cutoff is now minus 2 * 24 * 3600000 = 172,800,000 ms, two days; the product fits in
        // an int before it is subtracted from the long time.
        sql.append(System.currentTimeMillis() - MAX_ALIVE_DAY * 24 * 3600000);
        transferDao.delete(sql.toString());

        List<TransferItem> items = transferDao.query();

        // second, keep max MAX_TRANSFERS transfer items
        for (int i = items.size() - MAX_TRANSFERS; i > 0; i--)
        {
            TransferItem item = items.get(items.size() - i);
            transferDao.delete(item.getId());
        }
    }

    private void processNextTask()
    {
        logger.debug("Be ready to get a new transfer task. ");

        synchronized (queue)
        {
            // A new item is taken only when none is in progress; the head is removed from the
            // queue before its status is checked.
            if (currentItem == null && !queue.isEmpty())
            {
                logger.debug("Fetch a new transfer task. ");

                currentItem = queue.remove(0);

                TransferStatus currentTransferStatus = currentItem.getTransferStatus();
                // Any other status, such as FAILED or PAUSED, gets no task, so the item simply
                // drops out of the queue and the else branch below resets currentItem.
                if (currentTransferStatus == TransferStatus.WAITING
                        || currentTransferStatus == TransferStatus.TRANSFERING
                        || currentTransferStatus == TransferStatus.CONTINUE
                        || currentTransferStatus == TransferStatus.RENEW)
                {
                    if (currentItem.getTransferType() == TransferType.DOWNLOAD)
                    {
                        // create download task
                        currentTask = new DownloadTask(transferDao, transferProgressDao);
                        currentTask.setTransferItem(currentItem);

                    }
                    else if (currentItem.getTransferType() == TransferType.UPLOAD)
                    {
                        // create upload task
                        currentTask = new UploadTask(transferDao, transferProgressDao);
                        currentTask.setTransferItem(currentItem);
                    }
                }
            }
            else
            {
                logger.debug("Transfer queue is null or mCurrentTransferItem is not null. Queue is empty? "
                        + queue.isEmpty());
            }
        }

        // If no task was created, the worker is re-armed at once so that it moves to the next
        // queued item without waiting for a completion callback.
        if (currentTask != null)
        {
            logger.debug("Execute the new transfer task. ");

            // The callback and the current listener are attached just before execute, so
            // completion reaches onTaskCompleted.
            currentTask.setTaskCallback(this);
            currentTask.setTransferListener(transferListener);
            currentTask.execute();
        }
        else
        {
            logger.debug("No new transfer task, finished. ");

            currentItem = null;
            queueReady = true;
        }
    }

    @Override
    public void setTransferListener(ITransferListener transferListener)
    {
        this.transferListener = transferListener;

        // Hands a new listener to a task already running, so its later updates reach that listener
        // too.
        if (currentTask != null)
        {
            currentTask.setTransferListener(transferListener);
        }
    }

    @Override
    public synchronized boolean start()
    {
        // Holds this instance's monitor, the same one the worker checks before exiting, so opening
        // the DAOs and requesting a worker happen as one step relative to its exit.
        initDatabase();

        startTransferThread();

        running = true;

        return false;
    }

    @Override
    public synchronized boolean stop()
    {
        // Clearing running and then notifying the queue wakes a worker blocked in queue.wait, so
        // it leaves its inner loop; with restartRequested false it then closes the database and
        // ends.
        running = false;

        if (currentTask != null)
        {
            currentTask.stop();
        }

        synchronized (queue)
        {
            queue.notifyAll();
        }

        return false;
    }

    @Override
    public boolean stopTransfer(int id)
    {
        synchronized (queue)
        {
            // For the item in progress, the task is stopped and the in-memory status set to
            // FAILED.
            if (currentItem != null && currentItem.getId() == id)
            {
                if (currentTask != null)
                {
                    currentTask.stop();

                    currentItem.setTransferStatus(TransferStatus.FAILED);
                    return true;
                }
            }

            TransferItem item = findItem(id);

            if (item == null)
            {
                List<TransferItem> transferItems = transferDao.queryById(id);
                if (!CollectionUtils.isEmpty(transferItems))
                {
                    item = transferItems.get(0);
                }
            }

            // A queued item marked FAILED stays in the queue; processNextTask discards it without
            // a task when it reaches the head.
            if (item != null && item.getTransferStatus() != TransferStatus.SUCCESSED)
            {
                item.setTransferStatus(TransferStatus.FAILED);
                transferDao.updateStatus(id, TransferStatus.FAILED);

                notifyUpdate(item);
            }
        }

        return true;
    }

    @Override
    public boolean upload(File srcFile, String destURL)
    {
        return upload(srcFile, destURL, null);
    }

    @Override
    public boolean upload(File srcFile, String destURL, String mimeType)
    {
        return upload(srcFile, destURL, null, null, mimeType);
    }

    @Override
    public boolean upload(File srcFile, String destURL, String sourceUser,
            String sourcePasswd, String mimeType)
    {
        return upload(srcFile, destURL, sourceUser, sourcePasswd, mimeType, null);
    }

    @Override
    public boolean upload(File srcFile, String destURL, String sourceUser,
            String sourcePasswd, String mimeType, String orgPn)
    {
        TransferItem transferItem = new TransferItem();
        transferItem.setTitle(srcFile.getName());
        transferItem.setFileName(srcFile.getName());
        // File.length() returns 0 for a missing file, and that 0 is stored as the size.
        transferItem.setFileSize(srcFile.length());
        transferItem.setSourceURL(srcFile.getPath());
        transferItem.setDestURL(destURL);
        transferItem.setSourceName(sourceUser);
        transferItem.setDestName(sourcePasswd);
        transferItem.setMimeType(mimeType);
        transferItem.setOrgPn(orgPn);
        transferItem.setTransferStatus(TransferStatus.WAITING);
        transferItem.setTransferType(TransferType.UPLOAD);

        synchronized (queue)
        {
            boolean result = transferDao.insert(transferItem);
            // This variant queues the item only when the insert reports success.
            if (result)
            {
                enqueue(transferItem);
            }
            return result;
        }
    }

    @Override
    public boolean upload(String title, String srcURL, String destURL)
    {
        return upload(title, srcURL, destURL, null);
    }

    @Override
    public boolean upload(String title, String srcURL, String destURL, String mimeType)
    {
        return upload(title, srcURL, destURL, null, null, mimeType);
    }

    @Override
    public boolean upload(String title, String srcURL, String destURL,
            String sourceUser, String sourcePasswd, String mimeType)
    {
        return upload(title, srcURL, destURL, sourceUser, sourcePasswd, mimeType, null);
    }

    @Override
    public boolean upload(String title, String srcURL, String destURL,
            String sourceUser, String sourcePasswd, String mimeType, String orgPn)
    {
        // This variant sets no file name or size; only the given fields are stored.
        TransferItem transferItem = new TransferItem();
        transferItem.setTitle(title);
        transferItem.setSourceURL(srcURL);
        transferItem.setDestURL(destURL);
        transferItem.setSourceName(sourceUser);
        transferItem.setDestName(sourcePasswd);
        transferItem.setMimeType(mimeType);
        transferItem.setOrgPn(orgPn);
        transferItem.setTransferStatus(TransferStatus.WAITING);
        transferItem.setTransferType(TransferType.UPLOAD);

        synchronized (queue)
        {
            boolean result = transferDao.insert(transferItem);
            enqueue(transferItem);
            return result;
        }
    }

}
