package com.dortenia.mediacenter.dlna.dmt;

import com.dortenia.mediacenter.dlna.dmt.dao.TransferDao;
import com.dortenia.mediacenter.dlna.dmt.dao.TransferProgressDao;
import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;

/**
 * One transfer run: execute() does the work on the caller's thread and ends by calling the task
 * callback; stop() may be called from another thread to end it early.
 */
public abstract class AbstractTransferTask
{
    public interface TaskCallback
    {
        void onTaskCompleted(boolean isSuccessed);
    }
    
    private TransferDao transferDao;
    
    private TransferProgressDao progressDao;
    
    protected TransferItem transferItem;
    
    protected TaskCallback taskListener;
    
    protected ITransferListener transferListener;
    
    public AbstractTransferTask(TransferDao transferDao, TransferProgressDao progressDao)
    {
        this.transferDao = transferDao;
        this.progressDao = progressDao;
    }
    
    public TransferDao getTransferDao()
    {
        return transferDao;
    }
    
    public TransferProgressDao getProgressDao()
    {
        return progressDao;
    }
    
    public void setTaskCallback(TaskCallback taskListener)
    {
        this.taskListener = taskListener;
    }
    
    public void setTransferItem(TransferItem transferItem)
    {
        this.transferItem = transferItem;
    }
    
    public void setTransferListener(ITransferListener transferListener)
    {
        this.transferListener = transferListener;
    }
    
    public abstract void execute();
    
    public abstract void stop();
}
