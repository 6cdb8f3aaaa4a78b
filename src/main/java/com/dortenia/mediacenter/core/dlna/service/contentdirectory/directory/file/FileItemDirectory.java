/*
 * Mirrors a local folder tree as DIDL-Lite nodes. updateContentList() starts a recursive scan that
 * gives each accepted subfolder a FileDirectoryNode and each file with a known media type a
 * FileItemNode. The scan matches nodes by ID, so nodes seen again are kept and refilled, new ones
 * are added and unseen children are removed. Item resources get their export URL from
 * ContentDirectory and their metadata from its MediaMetaRetriever. A stop flag set during the scan
 * ends it early.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.media.MimeTypeMap;
import com.dortenia.mediacenter.core.dlna.model.MediaEntity;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.Directory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.MediaMetaRetriever;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.format.Header;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy.MediaStorePolicy;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.util.DateUtils;
import com.dortenia.mediacenter.core.util.DirectoryFilter;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A shared folder. A scan turns its subfolders into containers and its media files into items,
 * the whole tree down. IDs come from the paths, so a rescan keeps the nodes of what is still
 * there, refreshes them, adds what is new and drops what has gone.
 */
public class FileItemDirectory extends Directory {

    public FileItemDirectory(String title, String path) {
        super(title, path);
    }

    @Override
    public void updateContentList() {
        // The filter is set up once per update, before scan() calls DirectoryFilter.accept on any
        // file.
        DirectoryFilter.initFilter();
        // getPath() must not be null here, since new File(null) throws NullPointerException.
        scan(this, new File(getPath()));
    }

    /**
     * Returns early, leaving the rest as it was, once the update is told to stop.
     */
    private void scan(ContentNode parent, File folder) {
        // listFiles() gives null when the folder is missing, is not a directory or cannot be read;
        // the parent then keeps its children unchanged.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        ContentDirectory contentDirectory = getContentDirectory();
        // Starts out holding every current child by ID. Each child found again is taken out, and
        // whatever is left at the end has disappeared from disk.
        Map<String, ContentNode> vanished = new HashMap<String, ContentNode>();
        for (int i = 0; i < parent.getNNodes(); i++) {
            vanished.put(parent.getContentNode(i).getID(), parent.getContentNode(i));
        }
        for (File file : files) {
            // Returning here also skips the removal at the end, so a half-scanned folder keeps its
            // old children.
            if (isNeedStopUpdate()) {
                return;
            }
            if (!DirectoryFilter.accept(file)) {
                continue;
            }
            String path = file.getAbsolutePath();
            if (file.isDirectory()) {
                // Keeping a node across rescans depends on the same path giving the same ID on
                // each scan.
                String id = contentDirectory.getNextContainerID(path);
                ContentNode node = vanished.get(id);
                // A missing node, or one of another type under this ID, is replaced by a new node;
                // any old node stays in the map and is removed below.
                if (node instanceof FileDirectoryNode) {
                    vanished.remove(id);
                } else {
                    FileDirectoryNode directoryNode = new FileDirectoryNode(contentDirectory, file.getName());
                    directoryNode.setID(id);
                    directoryNode.setPath(path);
                    parent.addContentNode(directoryNode);
                    node = directoryNode;
                }
                // When a stop is requested inside the subfolder, this call returns, and the next
                // pass of this loop sees the flag and returns too.
                scan(node, file);
                continue;
            }
            String suffix = Header.getSuffix(file.getName());
            String mime = suffix == null ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase(Locale.US));
            // Files whose extension maps to no media class, e.g. "notes.txt", are skipped. If they
            // had a node before, it stays in the map and is dropped.
            if (MediaClassType.getMediaClassTypeByMime(mime) == null) {
                continue;
            }
            String id = contentDirectory.getNextItemID(path);
            ContentNode node = vanished.get(id);
            if (node instanceof FileItemNode) {
                vanished.remove(id);
            } else {
                node = new FileItemNode();
                node.setContentDirectory(contentDirectory);
                node.setID(id);
                parent.addContentNode(node);
            }
            // Kept nodes are refilled too, so a changed size or date shows up after a rescan.
            fillItemNode((FileItemNode) node, file, mime);
        }
        for (ContentNode node : vanished.values()) {
            parent.removeNode(node);
        }
    }

    /**
     * Title, class, date, file and res: the export URL, the protocolInfo the media library
     * builds, and size, duration or resolution from the content directory's retriever.
     */
    private void fillItemNode(FileItemNode node, File file, String mime) {
        ContentDirectory contentDirectory = getContentDirectory();
        MediaMetaRetriever retriever = contentDirectory.getMediaMetaRetriever();
        // Never null here, because scan() only passes MIME types that matched a media class.
        MediaClassType type = MediaClassType.getMediaClassTypeByMime(mime);
        node.setTitle(file.getName());
        node.setUPnPClass(type.getDefaultObjectClass());
        node.setDate(DateUtils.formatISO8601YYYYMMDD(new Date(file.lastModified())));
        node.setFile(file);

        AttributeList attributes = new AttributeList();
        // The size is in bytes.
        attributes.add(new Attribute("size", Long.toString(file.length())));
        if (type == MediaClassType.IMAGE) {
            String resolution = retriever.extractMetadata(file, MediaMetaRetriever.KEY_IMAGE_RESOLUTION);
            if (resolution != null) {
                attributes.add(new Attribute("resolution", resolution));
            }
        } else {
            // A null or non-numeric value parses to 0, and no duration attribute is added then. A
            // value of "183000" gives 183000 ms, which MediaEntity.formatDuration turns into text.
            int duration = StringUtils.parseInt(retriever.extractMetadata(file, type == MediaClassType.AUDIO
                    ? MediaMetaRetriever.KEY_AUDIO_DURATION : MediaMetaRetriever.KEY_VIDEO_DURATION), 0);
            if (duration > 0) {
                attributes.add(new Attribute("duration", MediaEntity.formatDuration(duration)));
            }
        }

        // The URL comes from the node's ID, so it stays the same while the path keeps its ID.
        node.setResource(contentDirectory.getContentExportURL(node.getID()),
                MediaStorePolicy.buildProtocolInfo(attributes, mime), attributes);
    }
}
