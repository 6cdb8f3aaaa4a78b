package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A received ExportResource: the content at SourceURI is to be posted to DestinationURI.
 */
public class ExportResourceRequest extends BaseActionRequest {
    public ExportResourceRequest(Action action) {
        super(action);
    }

    public String getSourceURI() {
        return getArgumentValue("SourceURI");
    }

    public String getDestinationURI() {
        return getArgumentValue("DestinationURI");
    }
}
