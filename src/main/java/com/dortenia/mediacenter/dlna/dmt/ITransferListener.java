package com.dortenia.mediacenter.dlna.dmt;

import com.dortenia.mediacenter.dlna.dmt.model.TransferItem;

/**
 * Told about the transfers of a DigitalMediaTransfer, on its worker thread.
 */
public interface ITransferListener
{
    /**
     * A new transfer is about to write; exists tells whether the destination file was already
     * there. Returning false refuses the transfer.
     */
    boolean onStart(TransferItem item, boolean exists);
    
    void onUpdate(TransferItem item);
    
    void onStop(TransferItem item, boolean isSuccessed);
}
