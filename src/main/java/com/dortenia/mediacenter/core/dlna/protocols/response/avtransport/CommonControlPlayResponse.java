/*
 * Answer to an AVTransport play call; it has no output arguments and only wraps the request it
 * answers.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.avtransport;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class CommonControlPlayResponse extends BaseActionResponse {
    public CommonControlPlayResponse(BaseActionRequest request) {
        super(request);
    }
}
