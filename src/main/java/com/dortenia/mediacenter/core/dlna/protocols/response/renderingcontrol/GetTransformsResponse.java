/*
 * Reads CurrentTransformValues from an X_GetTransforms answer as the unparsed TransformSettings
 * string.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;

public class GetTransformsResponse extends BaseActionResponse {
    public GetTransformsResponse(BaseActionRequest request) {
        super(request);
    }

    /**
     * A TransformSettings of the current values.
     */
    public String getCurrentTransformValues() {
        return getArgumentValue("CurrentTransformValues");
    }
}
