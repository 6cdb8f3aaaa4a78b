/*
 * Reads CurrentAllowedTransformSettings from an X_GetAllowedTransforms answer, returning the
 * TransformList XML as an unparsed string.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class GetAllowedTransformsResponse extends BaseActionResponse {
    public GetAllowedTransformsResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * A TransformList of the transforms the renderer allows now.
     */
    public String getCurrentAllowedTransformSettings() {
        return getArgumentValue("CurrentAllowedTransformSettings");
    }
}
