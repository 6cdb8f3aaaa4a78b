package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.DestroyObjectRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.DestroyObjectResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.xml.Node;

import java.io.File;

/**
 * The action of deleting a object.
 *
 */
public class DestroyObjectAction extends DestroyObjectRequest
{
    /**
     * define logger.
     */
    private Log log = LogFactory.getLog(DestroyObjectRequest.class);

    /**
     * construct an instance of delete action.
     * @param action an instance of action.
     */
    public DestroyObjectAction(Action action)
    {
        super(action);
    }

    /**
     * @param request an action request object.
     * @param control an instance of service.
     * @return  true | false.
     */
    @Override
    public boolean actionControlReceived(ActionRequest request, IServiceControl control)
    {
        DestroyObjectResponse response = new DestroyObjectResponse(this);

        ContentDirectory contentDirectory = (ContentDirectory) control;

        // find object by object ID.
        ContentNode contentNode = contentDirectory.findContentNodeByID(getObjectID());
        
        // if object is null, return no such obejct.
        if (contentNode == null)
        {
            return response.returnNoSuchObject();
        }
        
        // if object's restriced is 1, return restricted object.
        int restricted = contentNode.getRestricted();
        // A restricted object is refused before anything is changed.
        if (restricted != 0)
        {
            return response.returnRestrictedObject();
        }
        
        // get the parent node of obejct node.
        Node parentNode = contentNode.getParentNode();
        
        // if parent node is null or not is container node, return restricted object.
        if (parentNode == null || !ContainerNode.isContainerNode(parentNode))
        {
            // An object with no container parent is reported as restricted, because there is
            // nothing to detach it from.
            return response.returnRestrictedObject();
        }
        
        ContainerNode parentContainer = (ContainerNode) parentNode;
        
        // if parent container's restricted is 1, return restricted parent object.
        if (parentContainer.getRestricted() != 0)
        {
            // A restricted parent blocks removal even when the object itself is unrestricted.
            return response.returnRestrictedParentObject();
        }
        
        // if the content node is FileItemNode, get FileItemNode's file. 
        if (contentNode instanceof FileItemNode)
        {
            FileItemNode fileItemNode = (FileItemNode) contentNode;
            File file = fileItemNode.getFile();
            if (file != null)
            {
                // delete the file.
                file.delete();
            }
        }
        
        // if the content node is FileDirectoryNode, delete file.
        else if (contentNode instanceof FileDirectoryNode)
        {
            FileDirectoryNode fileDirectoryNode = (FileDirectoryNode) contentNode;
            String path = fileDirectoryNode.getPath();
            if (!StringUtils.isEmptyObj(path))
            {
                // File.delete removes a directory only when it is empty, and its result is ignored
                // here.
                new File(path).delete();
            }
        }
        
        // remove from parent container.
        parentContainer.removeContentNode(contentNode);
        
        log.debug("Destroy object successed. id: " + contentNode.getID());
        
        return true;
    }
}
