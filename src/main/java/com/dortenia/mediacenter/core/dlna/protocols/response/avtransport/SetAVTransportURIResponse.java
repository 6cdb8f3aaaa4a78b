/*
 * Answer to SetAVTransportURI, with no output arguments to read. It can be built with or without
 * the request it answers.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.avtransport;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class SetAVTransportURIResponse extends BaseActionResponse {
    /**
     * A response to a request that was never sent.
     */
    public SetAVTransportURIResponse() {
    }

    public SetAVTransportURIResponse(BaseActionRequest request) {
        super(request);
    }
}
