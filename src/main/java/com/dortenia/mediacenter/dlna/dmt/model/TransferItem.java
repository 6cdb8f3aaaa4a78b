/*
 * Mutable holder for one row of the transfer table, with a getter and a setter for each field and
 * no checks, so nulls and negative sizes are kept as given. A new item starts with id and both
 * sizes at 0 and every String and enum field null. TransferDao.insert stores it. The DAO test then
 * passes its id as the transferId of a TransferProgressItem, so a transfer and its ranges are
 * joined only through that number.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

/**
 * One download or upload, as stored in the transfer table. The source and destination URLs are
 * a URL or a local path, as the transfer type gives; sourceName and destName carry the user and
 * password given with the source.
 */
public class TransferItem
{
    /**
     * 0 until set; the DAO test reads it after TransferDao.insert and passes it both to the
     * progress row and to delete.
     */
    private int id;
    
    private String title;
    
    private String fileName;
    
    private long fileSize;
    
    private long transferSize;
    
    private String mimeType;
    
    private String orgPn;
    
    private String sourceURL;
    
    private String destURL;
    
    private String sourceName;
    
    private String destName;
    
    /**
     * Null until set; the setter accepts any of the seven TransferStatus values in any order, with
     * no transition rules enforced here.
     */
    private TransferStatus transferStatus;
    
    /**
     * Null until set, like transferStatus; the DAO test sets both before insert.
     */
    private TransferType transferType;
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public String getFileName()
    {
        return fileName;
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    public long getFileSize()
    {
        return fileSize;
    }
    
    public void setFileSize(long fileSize)
    {
        this.fileSize = fileSize;
    }
    
    public long getTransferSize()
    {
        return transferSize;
    }
    
    public void setTransferSize(long transferSize)
    {
        this.transferSize = transferSize;
    }
    
    public String getMimeType()
    {
        return mimeType;
    }
    
    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }
    
    public String getOrgPn()
    {
        return orgPn;
    }
    
    public void setOrgPn(String orgPn)
    {
        this.orgPn = orgPn;
    }
    
    public String getSourceURL()
    {
        return sourceURL;
    }
    
    public void setSourceURL(String sourceURL)
    {
        this.sourceURL = sourceURL;
    }
    
    public String getDestURL()
    {
        return destURL;
    }
    
    public void setDestURL(String destURL)
    {
        this.destURL = destURL;
    }
    
    public String getSourceName()
    {
        return sourceName;
    }
    
    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }
    
    public String getDestName()
    {
        return destName;
    }
    
    public void setDestName(String destName)
    {
        this.destName = destName;
    }
    
    public TransferStatus getTransferStatus()
    {
        return transferStatus;
    }
    
    public void setTransferStatus(TransferStatus transferStatus)
    {
        this.transferStatus = transferStatus;
    }
    
    public TransferType getTransferType()
    {
        return transferType;
    }
    
    public void setTransferType(TransferType transferType)
    {
        this.transferType = transferType;
    }
}
