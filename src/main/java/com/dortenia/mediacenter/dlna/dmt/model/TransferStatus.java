package com.dortenia.mediacenter.dlna.dmt.model;

/**
 * WAITING, TRANSFERING, CONTINUE and RENEW items run when their turn comes; CONTINUE resumes
 * from the stored size, RENEW starts again from zero.
 */
public enum TransferStatus
{
    WAITING, TRANSFERING, CONTINUE, RENEW, PAUSED, FAILED, SUCCESSED
}
