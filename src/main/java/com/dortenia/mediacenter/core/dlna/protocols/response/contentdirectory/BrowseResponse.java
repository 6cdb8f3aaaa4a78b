package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.BrowseRequest;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;

/**
 * Browse answers with the output arguments of Search, and gives back the request's user data and
 * timestamp.
 */
public class BrowseResponse extends SearchResponse {
    private final ObjectIdentity requestUserData;

    private final long requestTimestamp;

    public BrowseResponse(BrowseRequest request) {
        super(request);
        this.requestUserData = request.getRequestUserData();
        this.requestTimestamp = request.getRequestTimestamp();
    }

    public ObjectIdentity getRequestUserData() {
        return requestUserData;
    }

    public long getRequestTimestamp() {
        return requestTimestamp;
    }
}
