package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A received CreateObject: Elements is the DIDL-Lite of the object to create in ContainerID.
 */
public class CreateObjectRequest extends BaseActionRequest {
    public CreateObjectRequest(Action action) {
        super(action);
    }

    public String getContainerID() {
        return getArgumentValue("ContainerID");
    }

    public String getElements() {
        return getArgumentValue("Elements");
    }
}
