/*
 * Builds a ContentDirectory Browse action for a device from its arguments: object ID, browse flag,
 * filter, starting index, requested count and sort criteria. Integers are sent as decimal text. A
 * caller object and a timestamp ride along on the request without becoming arguments. post()
 * returns a BrowseResponse created around this request.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;

/**
 * A Browse. The user data and timestamp are not sent: the response hands them back to the caller.
 */
public class BrowseRequest extends BaseActionRequest {
    /**
     * Null until setRequestUserData is called; it never becomes an action argument.
     */
    private ObjectIdentity requestUserData;

    /**
     * 0 until setRequestTimestamp is called; the class gives it no unit and never sends it.
     */
    private long requestTimestamp;

    public BrowseRequest(Device device) {
        super(device, ServiceType.ContentDirectory, "Browse");
    }

    public void setObjectID(String objectID) {
        setArgumentValue("ObjectID", objectID);
    }

    /**
     * "BrowseMetadata" or "BrowseDirectChildren".
     */
    public void setBrowseFlag(String browseFlag) {
        setArgumentValue("BrowseFlag", browseFlag);
    }

    public void setFilter(String filter) {
        setArgumentValue("Filter", filter);
    }

    public void setStartingIndex(int startingIndex) {
        // Sent as decimal text, e.g. 20 becomes "20". A missing action makes this a no-op.
        setArgumentValue("StartingIndex", startingIndex);
    }

    public void setRequestedCount(int requestedCount) {
        setArgumentValue("RequestedCount", requestedCount);
    }

    public void setSortCriteria(String sortCriteria) {
        setArgumentValue("SortCriteria", sortCriteria);
    }

    public ObjectIdentity getRequestUserData() {
        return requestUserData;
    }

    public void setRequestUserData(ObjectIdentity requestUserData) {
        this.requestUserData = requestUserData;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }

    public void setRequestTimestamp(long requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new BrowseResponse(this);
    }
}
