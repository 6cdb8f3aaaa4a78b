/*
 * Direction of a transfer: DOWNLOAD or UPLOAD.
 */
package com.dortenia.mediacenter.dlna.dmt.model;

public enum TransferType
{
    DOWNLOAD, UPLOAD
}
