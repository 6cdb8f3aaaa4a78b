package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A received ImportResource: the content at SourceURI is to be saved as the object DestinationURI names.
 */
public class ImportResourceRequest extends BaseActionRequest {
    public ImportResourceRequest(Action action) {
        super(action);
    }

    public String getSourceURI() {
        return getArgumentValue("SourceURI");
    }

    public String getDestinationURI() {
        return getArgumentValue("DestinationURI");
    }
}
