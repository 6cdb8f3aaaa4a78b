/*
 * Answer to SetVolume; it has no output arguments and only wraps the request it answers.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class SetVolumeResponse extends BaseActionResponse {
    public SetVolumeResponse(BaseActionRequest request) {
        super(request);
    }
}
