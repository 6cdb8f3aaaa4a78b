/*
 * Wraps a received DestroyObject action, taking the device from the action's service, and reads
 * its ObjectID argument.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A received DestroyObject.
 */
public class DestroyObjectRequest extends BaseActionRequest {
    public DestroyObjectRequest(Action action) {
        super(action);
    }

    public String getObjectID() {
        return getArgumentValue("ObjectID");
    }
}
