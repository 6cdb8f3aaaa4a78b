package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.dao.TempNewFileDao;
import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.media.MimeTypeMap;
import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.profile.ProfileManager;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.CreateObjectRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.CreateObjectResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.Directory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.format.Header;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentProperty;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.Node;

import java.io.File;

/**
 * create a new file or dir.
 * 1.check UPnPClass parameter
 * 2.create the directory or file node
 * 3.set object ID.
 *
 */
public class CreateObjectAction extends CreateObjectRequest
{
    /**
     * Define log.
     */
    private Log log = LogFactory.getLog(CreateObjectAction.class);
    
    /**
     * The constructor.
     * @param action    --  the action.
     */
    public CreateObjectAction(Action action)
    {
        super(action);
    }
    
    /**
     * get path.
     * @param contentDirectory content directory.
     * @param node content node.
     * @return  the path
     */
    private String resolveSavePath(ContentDirectory contentDirectory, ContentNode node)
    {
        // the id if from dwonDir, than use path.
        if ("-99".equals(node.getID()))
        {
            // A parent ID of "-99" saves into the configured upload save path instead of a node's
            // own path. actionControlReceived maps DLNA.ORG_AnyContainer to "-99", so such
            // requests end up here.
            return contentDirectory
                .getDLNAContext()
                .getLocalResourceConfiguration()
                .getUploadSavePath();
        }
        
        // This stays null when the parent is not a Directory or has no path. Both callers turn
        // null into a bad-metadata response.
        String path = null;
        if (node instanceof Directory)
        {
            Directory directory = (Directory) node;
            
            // the direcotory must have path.
            if (directory.getPath() != null)
            {
                path = directory.getPath();
            }
        }
        
        return path;
    }
    
    /**
     * add dlna.org property to protocolInfo.
     * @param protocolInfo protocol information.
     */
    private void addDlnaOrgInfo(ProtocolInfo protocolInfo)
    {
        String pn = protocolInfo.getDlnaOrgPn();
        
        // Addition info is rebuilt from scratch, so only DLNA.ORG_PN survives from the client's
        // protocolInfo. Every other field is replaced by the fixed values below.
        protocolInfo.clearAdditionInfo();
        if (StringUtils.hasLength(pn))
        {
            protocolInfo.addAdditionInfo("DLNA.ORG_PN", pn);
        }
        
        // Image formats get CI and FLAGS only. All other formats also get DLNA.ORG_OP "01" and a
        // different FLAGS value.
        if (MediaClassType.isImageType(protocolInfo.getContentFormat()))
        {
            protocolInfo.addAdditionInfo("DLNA.ORG_CI", "0");
            protocolInfo.addAdditionInfo("DLNA.ORG_FLAGS", "00D00000000000000000000000000000");
        }
        else
        {
            protocolInfo.addAdditionInfo("DLNA.ORG_OP", "01");
            protocolInfo.addAdditionInfo("DLNA.ORG_CI", "0");
            protocolInfo.addAdditionInfo("DLNA.ORG_FLAGS", "01700000000000000000000000000000");
        }
    }
    
    /**
     * copy dlna:ifoFileURI.
     * @param requestNode the item node of the request.
     * @param fileItemNode file node.
     */
    private void copyIfoFileUri(FileItemNode requestNode, FileItemNode fileItemNode,
        CreateObjectResponse response)
    {
        // This acts only when the request's res carries dlna:ifoFileURI. It reads res@importUri
        // from fileItemNode, so it must run after the import URI is set on that node.
        ContentProperty resProperty = requestNode.getProperty("res");
        if (resProperty != null
            && resProperty.getAttribute("dlna:ifoFileURI") != null)
        {
            // empty ifoFileUri.
            fileItemNode.setPropertyAttribure("res", "dlna:ifoFileURI", "");
            // add import ifouri.
            fileItemNode.setPropertyAttribure("res", "dlna:importIfoFileURI",
                fileItemNode.getPropertyAttribureValue("res", "importUri") + "&ifo=1");
        }
    }
    
    /**
     * create directory object node.
     * @param contentDirectory  content directory.
     * @param parentNode    --  pare node.
     * @param elementNode    --  element node.
     * @param response  --  the response.
     * @return  ture false.
     */
    private boolean createDirectoryObject(ContentDirectory contentDirectory, ContentNode parentNode,
        ContentNode elementNode, CreateObjectResponse response)
    {
        // resolve save path.
        String savePath = resolveSavePath(contentDirectory, parentNode);
        
        // A parent without a resolvable path cannot hold a new directory.
        if (savePath == null)
        {
            log.error("Create Object directory failed, savePath is null. ");
            return response.returnBadMetaData();
        }
        
        // The title must be a single path component so the new directory lands directly under
        // savePath. For example, "a/b" or ".." is rejected.
        if (!isPlainFileName(elementNode.getTitle()))
        {
            log.error("Create Object directory failed, invalid title. ");
            return response.returnBadMetaData();
        }
        
        // concate directory path.
        savePath = savePath + File.separator + elementNode.getTitle();
        
        log.debug("Create Object Directory Path: " + savePath);
        
        // A directory that already exists counts as success and is exposed again as a new node.
        boolean createSuccess = true;
        
        File directoryFile = new File(savePath);
        if (!directoryFile.exists())
        {
            // create directory.
            createSuccess = directoryFile.mkdirs();
        }
        
        // If mkdirs fails, this returns false without setting any error response.
        if (createSuccess)
        {
            // create folder container node.
            FileDirectoryNode directoryNode =
                new FileDirectoryNode(contentDirectory, elementNode.getTitle());
            // get next iteam id.
            directoryNode.setID(contentDirectory.getNextItemID(savePath));
            // set path.
            directoryNode.setPath(savePath);
            // set parent id.
            directoryNode.setParentID(parentNode.getID());
            // set parent node.
            directoryNode.setParentNode(parentNode);
            // set restricted.
            directoryNode.setRestricted(0);
            // set dlna:dlnaManaged.
            directoryNode.setAttribute("dlna:dlnaManaged", "00000003");
            // create did lite.
            DIDLLite container = new DIDLLite();
            // set object id.
            response.setObjectID(directoryNode.getID());
            // set did lite.
            container.setContentNode(directoryNode);
            // set result.
            response.setResult(container.toString());
            
            // The node is added only when no child with this ID exists yet, so a repeated create
            // does not list the directory twice.
            if (null == parentNode.findContentNodeByID(directoryNode.getID()))
            {
                // add to parentNode.
                parentNode.addNode(directoryNode);
            }
        }
        
        return createSuccess;
    }
    
    /**
     * check the restricted of node.
     * @param elementNode   --  eloement node.
     * @return  if parameter is ok, return ture, otherwise return false.
     */
    private boolean isCreatableNode(ContentNode elementNode)
    {
        // the title is emputy, return false.
        if (StringUtils.isEmptyObj(elementNode.getTitle()))
        {
            // The title becomes the file or directory name, so it cannot be empty.
            return false;
        }
        
        // the restristed of elementNode must be false, otherwise return false.
        if (elementNode.getRestricted() != 0)
        {
            // Clients may only create unrestricted objects.
            return false;
        }
        
        // check dlna:dlnaManaged
        if (!isDlnaManagedValid(elementNode))
        {
            return false;
        }
        
        // 3.the uPnPClass must be object.container or DLNA class.
        String upnpClass = elementNode.getUPnPClass();
        // A missing upnp:class passes. A present one must start with object.container or be a
        // class MediaClassType knows.
        if (StringUtils.hasLength(upnpClass))
        {
            if (!upnpClass.startsWith("object.container")
                && MediaClassType.getMediaClassTypeByClass(upnpClass) == null)
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * only has one resource node.
     * @param fileItemNode  file node.
     * @return true if has, false otherwise.
     */
    private boolean hasSingleResProperty(FileItemNode fileItemNode)
    {
        // Zero res properties and more than one both fail.
        int count = 0;
        for (int index = 0; index < fileItemNode.getNProperties(); index++)
        {
            ContentProperty property = fileItemNode.getProperty(index);
            if ("res".equals(property.getName()))
            {
                count++;
            }
        }
        return count == 1;
    }
    
    /**
     * remove desc property.
     * @param fileItemNode  file.
     */
    private void removeDescProperty(FileItemNode fileItemNode)
    {
        if (fileItemNode.getProperty("desc") != null)
        {
            fileItemNode.removeProperty("desc");
        }
    }
    
    /**
     * check dlna:dlnaManaged.
     * @param node  content node.
     * @return true if parameter is vaild, false otherwise.
     */
    private boolean isDlnaManagedValid(ContentNode node)
    {
        Attribute dlnaManagedAttribute = node.getAttribute("dlna:dlnaManaged");
        if (dlnaManagedAttribute != null)
        {
            try
            {
                // The attribute is read as hex without a prefix. For example, "00000004" becomes 4
                // and "00000003" becomes 3.
                int dlnaManagedValue =
                    Integer.decode("0x" + dlnaManagedAttribute.getValue()).intValue();
                if (node.isItemNode())
                {
                    // Items accept only 0 or 4.
                    if (dlnaManagedValue == 4 || dlnaManagedValue == 0)
                    {
                        return true;
                    }
                }
                else
                {
                    if (node.isContainerNode())
                    {
                        // Containers accept 0 to 3. A node that is neither an item nor a container
                        // always falls through to false.
                        if (dlnaManagedValue < 4)
                        {
                            return true;
                        }
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // A value that is not hex is treated as invalid, not as missing.
                return false;
            }
            
            return false;
        }
        
        // do not contain dlna:dlnaManaged.
        return true;
    }
    
    /**
     * check upload calender.
     * @param date  calender date.
     * @return true if parameter is vaild, false otherwise.
     */
    private boolean isValidDate(String date)
    {
        // A null or empty date is accepted. Anything from "T" onward is ignored. The remaining
        // part must be four digits, a dash, one or two digits, a dash, and one or two digits.
        if (!StringUtils.isEmptyObj(date))
        {
            // cache date.
            String cacheDate = date;
            // index of T.
            int indexOfT = date.indexOf("T");
            if (indexOfT != -1)
            {
                cacheDate = date.substring(0, indexOfT);
            }
            
            if (!cacheDate.matches("\\d{4}\\-\\d{1,2}\\-\\d{1,2}"))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * check duration format.
     * @param duration  duration.
     * @return true if duration is valid, false otherwise.
     */
    private boolean isValidDuration(String duration)
    {
        if (!StringUtils.isEmptyObj(duration))
        {
            // The format is H:MM:SS with 1 to 5 hour digits and an optional 3-digit fraction. For
            // example, "0:03:25.500" passes and "1:60:00" fails. The separator before the fraction
            // matches any character because "." is unescaped.
            return duration.matches("\\d{1,5}:[0-5][0-9]:[0-5][0-9](.\\d{3}|)");
        }
        return true;
    }
    
    /**
     * Check the profile is known.
     * @param pn    profile id.
     * @return  The profile is know, return true, otherwise return false.
     */
    private boolean isKnownProfile(String pn)
    {
        // An absent DLNA.ORG_PN is allowed. A present one must map to a profile MIME type.
        if (StringUtils.isEmptyObj(pn))
        {
            return true;
        }
        return ProfileManager.getProfilesMimeTypeByPn(pn) != null;
    }

    /**
     * Check the name is a single file name without directory parts.
     * @param name  file name.
     * @return true if name is a single file name, false otherwise.
     */
    private boolean isPlainFileName(String name)
    {
        // The name must equal its own last path component and contain no slash or backslash. It
        // also cannot be "." or "..". This keeps savePath + separator + name one level under
        // savePath on any platform.
        return name != null
            && name.equals(new File(name).getName())
            && name.indexOf('/') == -1
            && name.indexOf('\\') == -1
            && !".".equals(name)
            && !"..".equals(name);
    }

    /**
     * @param request an action request object.
     * @param control an instance of service.
     * @return  true | false.
     */
    @Override
    public boolean actionControlReceived(ActionRequest request, IServiceControl control)
    {
        CreateObjectResponse response = new CreateObjectResponse(this);
        
        ContentDirectory contentDirectory = (ContentDirectory) control;
        
        // get container id.
        String containerID = getContainerID();
        // if id is dlna.org:anyContainer, return to dwnDir.
        if ("DLNA.ORG_AnyContainer".equals(containerID))
        {
            // Routing AnyContainer to "-99" makes resolveSavePath use the upload save path.
            containerID = "-99";
        }
        
        ContentNode parentNode = contentDirectory.findContentNodeByID(containerID);
        
        // if not found or not a container, return no such container.
        if (null == parentNode || !parentNode.isContainerNode())
        {
            // The target must exist and be a container.
            return response.returnNoSuchContainer();
        }
        
        // if restriced is 1, return error.
        if (parentNode.getRestricted() != 0)
        {
            return response.returnRestrictedParent();
        }
        
        // step 1, check whether the Elements argument is valid or not.
        // the Elements argument is the information of the object which will be created.
        
        // get Elements param.
        String elements = getElements();
        
        // create did lite from Elements param.
        DIDLLite didlParams = new DIDLLite(elements);
        
        // numbers of contentNode in DIDLLite must be 1.
        if (didlParams.getNContentNodes() != 1)
        {
            // Exactly one object per request; zero or several count as bad metadata.
            return response.returnBadMetaData();
        }
        
        // get content node from didlParams.
        ContentNode elementNode = didlParams.getContentNode(0);
        
        // Check the restristed of elementNode or other parameter is ok.
        if (!isCreatableNode(elementNode))
        {
            return response.returnBadMetaData();
        }
        
        if (!elementNode.isItemNode())
        {
            // step 2, create container node.
            if (elementNode.isContainerNode())
            {
                return createDirectoryObject(contentDirectory,
                    parentNode,
                    elementNode,
                    response);
            }
            
            // A node that is neither item nor container returns false without an error response.
            return false;
        }
        
        // iteam node.
        
        FileItemNode elementItemNode = (FileItemNode) elementNode;
        
        String calendar = elementItemNode.getDate();
        // check calendar.
        if (!isValidDate(calendar))
        {
            log.error("Invaild date format");
            return response.returnBadMetaData();
        }
        
        // check duration.
        String duration = elementItemNode.getPropertyAttribureValue("res", "duration");
        if (!isValidDuration(duration))
        {
            log.error("Invaild duration format");
            return response.returnBadMetaData();
        }
        
        // check the numbers of resource nodes on a iteam, must be 1.
        if (!hasSingleResProperty(elementItemNode))
        {
            return response.returnBadMetaData();
        }
        
        // get other infomations.
        String size = elementItemNode.getPropertyAttribureValue("res", "size");
        String resolution = elementItemNode.getPropertyAttribureValue("res", "resolution");
        
        // file extension.
        String extension = null;
        
        // mime type.
        String mime = null;
        
        MimeTypeMap mimeTypeMapSingleton = MimeTypeMap.getSingleton();
        
        // get protocolInfo.
        String protocolInfo = null;
        
        // get the tittle for example: xys.mp3.
        String title = elementItemNode.getTitle();
        
        // 0. get extension.
        if (!mimeTypeMapSingleton.hasExtension(Header.getSuffix(title)))
        {
            Node extensionNode = elementItemNode.getNodeEndsWith("extension");
            if (extensionNode != null)
            {
                extension = extensionNode.getValue();
            }
        }
        
        // get protocolInfomation.
        protocolInfo = elementItemNode.getProtocolInfo();
        
        if (StringUtils.hasLength(protocolInfo))
        {
            ProtocolInfo pi = new ProtocolInfo(protocolInfo);
            
            // get mime type.
            mime = pi.getContentFormat();
            // invalid dlna.org_pn, return error.
            if (!isKnownProfile(pi.getDlnaOrgPn()))
            {
                return response.returnBadMetaData();
            }
            
            // The protocol is always forced to http-get, whatever the client sent.
            pi.setProtocol("http-get");
            addDlnaOrgInfo(pi);
            
            protocolInfo = pi.toString();
        }
        
        // create the title.
        if (StringUtils.isEmptyObj(extension))
        {
            // The MIME type falls back to the default for the upnp:class. With no MIME type at
            // all, no extension can be chosen, so the request is rejected.
            if (mime == null)
            {
                mime = MediaClassType.getDefaultMime(elementNode.getUPnPClass());
            }
            
            if (null == mime)
            {
                return response.returnBadMetaData();
            }
            
            extension = mimeTypeMapSingleton.getExtensionFromMimeType(mime);
            
            log.debug("Create Object File MIME: " + mime);
        }
        
        // wheter extension is null or illegal or not.
        if (extension != null && !mimeTypeMapSingleton.hasExtension(Header.getSuffix(title)))
        {
            // The map may have no extension for the MIME type, in which case the title is kept
            // unchanged. For example, "song" with a mapped MIME type becomes "song.<ext>".
            title = title + "." + extension;
        }
        
        // get save path.
        String savePath = resolveSavePath(contentDirectory, parentNode);
        
        if (savePath == null)
        {
            log.error("Create Object item failed, savePath is null. ");
            return response.returnBadMetaData();
        }
        
        // The name is checked after the extension is appended, because a client-supplied extension
        // element could also carry separators.
        if (!isPlainFileName(title))
        {
            log.error("Create Object item failed, invalid title. ");
            return response.returnBadMetaData();
        }
        
        // concate file path.
        savePath = savePath + File.separator + title;
        
        log.debug("Create Object File Path: " + savePath);
        
        FileItemNode fileItemNode = new FileItemNode();
        
        // set ID for item.
        String id = contentDirectory.getNextItemID(savePath);
        // The ID is derived from the full target path, so repeated creates for the same path meet
        // the replacement step below.
        fileItemNode.setID(id);
        
        // set parentID for item.
        fileItemNode.setParentID(parentNode.getID());
        fileItemNode.setParentNode(parentNode);
        
        // set restricted properties.
        fileItemNode.setRestricted(0);
        
        // set dlna:dlnaManaged.
        fileItemNode.setAttribute("dlna:dlnaManaged", "00000004");
        
        // set item path.
        File itemFile = new File(savePath);
        fileItemNode.setFile(itemFile);
        
        fileItemNode.setTitle(title);
        
        // set upnp:class.
        fileItemNode.setUPnPClass(elementItemNode.getUPnPClass());
        
        // add res property.
        fileItemNode.setProperty("res", "");
        
        // set date.
        if (StringUtils.hasLength(calendar))
        {
            fileItemNode.setDate(calendar);
        }
        
        // set duration.
        if (StringUtils.hasLength(duration))
        {
            fileItemNode.setPropertyAttribure("res", "duration", duration);
        }
        
        // set size.
        if (StringUtils.hasLength(size))
        {
            fileItemNode.setPropertyAttribure("res", "size", size);
            try
            {
                fileItemNode.setStorageUsed(Long.parseLong(size));
            }
            catch (NumberFormatException e)
            {
                return response.returnBadMetaData();
            }
        }
        
        // set resolution.
        if (StringUtils.hasLength(resolution))
        {
            fileItemNode.setPropertyAttribure("res", "resolution", resolution);
        }
        
        // The import URI uses the local address and port the request arrived on, so the client can
        // reach it for the upload.
        String importUri = contentDirectory.getContentImportURL(request.getLocalAddress(),
            request.getLocalPort(),
            fileItemNode.getID());
        response.setImportURI(fileItemNode, importUri);
        
        response.setProtocolInfo(fileItemNode, protocolInfo);
        
        response.setObjectID(fileItemNode.getID());
        
        // This runs after setImportURI because copyIfoFileUri reads res@importUri from
        // fileItemNode.
        copyIfoFileUri(elementItemNode, fileItemNode, response);
        
        // set did lite.
        didlParams.setContentNode(fileItemNode);
        
        // set result.
        response.setResult(didlParams.toString());
        
        // replace an existing node with the same id.
        ContentNode existingNode = parentNode.findContentNodeByID(fileItemNode.getID());
        // Any existing child with the same ID is replaced, so the parent keeps at most one node
        // per ID.
        if (null != existingNode)
        {
            parentNode.removeNode(existingNode);
        }
        
        // set user data for node. it will be use to record the time of adding to didl.
        fileItemNode.setUserData(System.currentTimeMillis());
        
        // add to parent.
        parentNode.addContentNode(fileItemNode);
        
        // An existing file is not an error. The response is flagged, and the node is still added.
        if (fileItemNode.getFile().exists())
        {
            response.setAlreadyExistFile();
            log.debug("The create object file is already exist. ");
        }
        
        // insert into db.
        TempNewFileDao uploadNewFileDao = contentDirectory.getUploadNewFileDao();
        // If the DAO is missing, the node stays in the tree and true is returned, but nothing is
        // recorded in the database.
        if (uploadNewFileDao != null)
        {
            // insert.
            boolean insertNewObject = uploadNewFileDao.insert(fileItemNode);
            log.debug("Save new object file info into database. successful? " + insertNewObject
                + ", id: " + fileItemNode.getID());
        }
        else
        {
            log.warn("Upload dao had't init completed. ");
        }
        
        return true;
    }
}
