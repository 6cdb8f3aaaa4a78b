/*
 * Reads AllAllowedTransformSettings from an X_GetAllAvailableTransforms answer as the unparsed
 * TransformList string.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class GetAllAvailableTransformsResponse extends BaseActionResponse {
    public GetAllAvailableTransformsResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * A TransformList of every transform.
     */
    public String getAllAllowedTransformSettings() {
        return getArgumentValue("AllAllowedTransformSettings");
    }
}
