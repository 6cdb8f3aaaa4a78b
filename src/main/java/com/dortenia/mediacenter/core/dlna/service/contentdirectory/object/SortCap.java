package com.dortenia.mediacenter.core.dlna.service.contentdirectory.object;

/**
 * A sort capability of the ContentDirectory, named by the property it sorts on, e.g. "dc:title".
 */
public interface SortCap {

    String getType();

    int compare(ContentNode first, ContentNode second);
}
