/*
 * Output side of a CreateObject action on the server. Setters write the ObjectID and DIDL-Lite
 * Result output arguments. Two helpers put the res attributes on the node being created, and the
 * return methods answer with the ContentDirectory error codes 710, 712 and 713.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;

public class CreateObjectResponse extends BaseActionResponse {
    /**
     * Set to true only by setAlreadyExistFile; nothing in this class resets it.
     */
    private boolean alreadyExistFile;

    public CreateObjectResponse(BaseActionRequest request) {
        super(request);
    }

    public void setObjectID(String objectID) {
        setArgumentValue("ObjectID", objectID);
    }

    /**
     * The DIDL-Lite of the created object.
     */
    public void setResult(String result) {
        setArgumentValue("Result", result);
    }

    /**
     * Sets res@importUri, where the client posts the content of the new item.
     */
    public void setImportURI(FileItemNode node, String importUri) {
        // Changes the node rather than this response: the attribute is stored on the node's res
        // property.
        node.setPropertyAttribure("res", "importUri", importUri);
    }

    public void setProtocolInfo(FileItemNode node, String protocolInfo) {
        node.setPropertyAttribure("res", "protocolInfo", protocolInfo);
    }

    /**
     * The new item's file exists already.
     */
    public void setAlreadyExistFile() {
        alreadyExistFile = true;
    }

    /**
     * Each return method passes its code and message to returnError and hands back whatever that
     * gives.
     */
    public boolean returnNoSuchContainer() {
        return returnError(710, "No such container");
    }

    public boolean returnBadMetaData() {
        return returnError(712, "Bad metadata");
    }

    public boolean returnRestrictedParent() {
        return returnError(713, "Restricted parent object");
    }
}
