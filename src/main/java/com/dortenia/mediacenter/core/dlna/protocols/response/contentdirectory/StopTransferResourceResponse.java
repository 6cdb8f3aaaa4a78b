package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;

/**
 * StopTransferResource returns nothing; it looks up the transfer in the state GetTransferProgress
 * reads.
 */
public class StopTransferResourceResponse extends GetTransferProgressResponse {
    public StopTransferResourceResponse(BaseActionRequest request) {
        super(request);
    }
}
