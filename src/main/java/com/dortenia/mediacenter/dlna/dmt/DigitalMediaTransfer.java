package com.dortenia.mediacenter.dlna.dmt;

import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;
import com.dortenia.mediacenter.dlna.dmt.model.TransferStatus;

import java.io.File;
import java.util.List;

/**
 * A queue of downloads and uploads, run one at a time and kept in a database. Items are named by
 * the id their record got.
 */
public interface DigitalMediaTransfer
{
    boolean start();
    
    boolean stop();
    
    boolean restart();
    
    boolean isRunning();
    
    void setTransferListener(ITransferListener transferListener);
    
    boolean download(String url, File destFile);
    
    boolean download(String url, File destFile, String mimeType);
    
    boolean download(String url, File destFile, String mimeType, long fileSize);
    
    boolean download(String url, File destFile, String sourceUser, String sourcePasswd, String mimeType, long fileSize);
    
    boolean upload(File srcFile, String destURL);
    
    boolean upload(File srcFile, String destURL, String mimeType);
    
    boolean upload(File srcFile, String destURL, String sourceUser, String sourcePasswd, String mimeType);
    
    boolean upload(File srcFile, String destURL, String sourceUser, String sourcePasswd, String mimeType, String orgPn);
    
    boolean upload(String title, String srcURL, String destURL);
    
    boolean upload(String title, String srcURL, String destURL, String mimeType);
    
    boolean upload(String title, String srcURL, String destURL, String sourceUser, String sourcePasswd, String mimeType);
    
    boolean upload(String title, String srcURL, String destURL, String sourceUser, String sourcePasswd, String mimeType,
            String orgPn);
    
    /**
     * Resumes a stopped or failed transfer from the bytes already done.
     */
    boolean continueTransfer(int id);
    
    /**
     * Runs a stopped or failed transfer again from zero.
     */
    boolean retryTransfer(int id);
    
    boolean stopTransfer(int id);
    
    boolean deleteTransfer(int id);
    
    boolean deleteAllTransfer();
    
    boolean deleteAllTransfer(TransferStatus status);
    
    List<TransferItem> queryTransferList();
    
    List<TransferItem> queryDownloadList();
    
    List<TransferItem> queryUploadList();
}
