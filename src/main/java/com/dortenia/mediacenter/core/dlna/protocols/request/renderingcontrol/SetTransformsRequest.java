/*
 * Builds an outgoing X_SetTransforms call on a RenderingControl device. setTransform packs one
 * named value into a TransformSettings document and stores it as the DesiredTransformValues
 * argument. createResponse pairs the call with SetTransformsResponse, which has no output
 * arguments.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol;

import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.SetTransformsResponse;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.Transform;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformSettings;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformValue;
import com.dortenia.mediacenter.core.upnp.Device;

public class SetTransformsRequest extends BaseActionRequest {
    public SetTransformsRequest(Device device) {
        super(device, ServiceType.RenderingControl, "X_SetTransforms");
    }

    /**
     * Asks for one transform value:
     * &lt;TransformSettings&gt;&lt;Transform name="NAME"&gt;&lt;Value&gt;VALUE&lt;/Value&gt;&lt;/Transform&gt;&lt;/TransformSettings&gt;.
     */
    public void setTransform(String name, String value) {
        // The tree is built inside out: the value goes under the transform, and the transform
        // under the settings root.
        Transform transform = new Transform(name);
        transform.addNode(new TransformValue(value));
        // Each call starts a fresh TransformSettings, so the document always holds exactly the one
        // transform passed to this call.
        TransformSettings settings = new TransformSettings();
        settings.addNode(transform);
        // The whole document is serialized through toString and sent as the string value of
        // DesiredTransformValues.
        setArgumentValue("DesiredTransformValues", settings.toString());
    }

    @Override
    protected BaseActionResponse createResponse() {
        return new SetTransformsResponse(this);
    }
}
