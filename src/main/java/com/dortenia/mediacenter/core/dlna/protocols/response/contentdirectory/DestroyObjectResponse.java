/*
 * Answers a DestroyObject action, giving helpers that return the ContentDirectory errors 701, 711
 * and 713 through the base returnError.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class DestroyObjectResponse extends BaseActionResponse {
    public DestroyObjectResponse(BaseActionRequest request) {
        super(request);
    }

    public boolean returnNoSuchObject() {
        return returnError(701, "No such object");
    }

    public boolean returnRestrictedObject() {
        return returnError(711, "Restricted object");
    }

    public boolean returnRestrictedParentObject() {
        return returnError(713, "Restricted parent object");
    }
}
