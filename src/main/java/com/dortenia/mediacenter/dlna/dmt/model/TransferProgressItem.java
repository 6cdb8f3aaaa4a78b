/*
 * Mutable holder for one progress row: transferId links it to a TransferItem's id, and the three
 * positions are byte offsets that the setters store without any ordering check.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

/**
 * One byte range [startPos, endPos) of a transfer, with how far it got.
 */
public class TransferProgressItem
{
    private int id;
    
    /**
     * The id of the owning TransferItem; the DAO test queries ranges by it.
     */
    private int transferId;
    
    private long startPos;
    
    private long currentPos;
    
    private long endPos;
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public int getTransferId()
    {
        return transferId;
    }
    
    public void setTransferId(int transferId)
    {
        this.transferId = transferId;
    }
    
    public long getStartPos()
    {
        return startPos;
    }
    
    public void setStartPos(long startPos)
    {
        this.startPos = startPos;
    }
    
    public long getCurrentPos()
    {
        return currentPos;
    }
    
    public void setCurrentPos(long currentPos)
    {
        this.currentPos = currentPos;
    }
    
    public long getEndPos()
    {
        return endPos;
    }
    
    public void setEndPos(long endPos)
    {
        this.endPos = endPos;
    }
    
    /**
     * The bytes done in this range.
     */
    public long getTransferSize()
    {
        // Plain subtraction: startPos 4096 and currentPos 5000 give 904, and a currentPos below
        // startPos gives a negative count.
        return currentPos - startPos;
    }
}
