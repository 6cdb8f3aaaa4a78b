/*
 * Publishes the device's MediaStore images, audio and video as a DLNA content tree: a root with
 * three fixed folders whose child counts come from MediaStore queries. start() builds the folders
 * and registers one ContentObserver on the three collections. That observer's delayed task
 * recounts them on the main thread, and stop() clears the folders and unregisters it. Lookups go
 * through findContentNodeByID: the root ID returns the shared root, a folder ID queries the whole
 * collection into a new folder node, and an item ID such as "audio_42" queries that single row.
 * loadMediaItems turns each cursor row into a FileItemNode via fillItemNode, which attaches the
 * export URL and a protocolInfo from buildProtocolInfo.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.LocalResourceConfiguration;
import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.model.AudioEntity;
import com.dortenia.mediacenter.core.dlna.model.ImageEntity;
import com.dortenia.mediacenter.core.dlna.model.MediaEntity;
import com.dortenia.mediacenter.core.dlna.model.VideoEntity;
import com.dortenia.mediacenter.core.dlna.profile.ProfileParserFactory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentServicePolicy;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.format.MediaFormat;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.RootNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.util.BitmapDecodeUtil;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.AttributeList;

import java.io.File;

/*
 * 本地媒体库节点
 */
public class MediaStorePolicy extends ContentServicePolicy {
    
    // ID分隔符
    private static final String ID_SEPARATOR = "_";
    
    // 固定id
    private static final String IMAGE_FOLDER_ID = "image_";

    /**
     * The fixed folder IDs end with ID_SEPARATOR, so findItemNode sees an empty suffix for them
     * and builds a full folder listing instead of looking up one item.
     */
    private static final String AUDIO_FOLDER_ID = "audio_";

    private static final String VIDEO_FOLDER_ID = "video_";
    
    // image属性
    public static final String[] PROJECTION_IMAGE = new String[] {
      MediaStore.Images.Media._ID,
      MediaStore.Images.Media.DATA,
      MediaStore.Images.Media.TITLE,
      MediaStore.Images.Media.MIME_TYPE,
      MediaStore.Images.Media.SIZE,
      MediaStore.Images.Media.DATE_MODIFIED                                 
    };

    // audio属性
    public static final String[] PROJECTION_AUDIO = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.SIZE,  
        MediaStore.Audio.Media.DURATION,    
        MediaStore.Audio.Media.DATE_MODIFIED,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.COMPOSER
      };

    // video属性
    public static final String[] PROJECTION_VIDEO = new String[] {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.TITLE,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DURATION,    
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.ARTIST,
        MediaStore.Video.Media.ALBUM,
        MediaStore.Video.Media.DISPLAY_NAME
      };
    
    // 所属
    private ContentDirectory contentDirectory;
    
    // 根节点
    RootNode rootNode;

    // 上下文
    private Context context;
    
    /**
     * 构造函数
     * @param contentDirectory 所有者
     */
    public MediaStorePolicy(ContentDirectory contentDirectory) {
        // The content resolver is taken here, before start() registers the observer with it;
        // initRootNode only creates an empty root, and the three folders are added later by
        // start().
        this.contentDirectory = contentDirectory;
        
        context = this.contentDirectory.getContext();
        
        contentResolver = context.getContentResolver();
        
        initRootNode();
    }
    
    /**
     * queryCount returns -1 when the resolver gives no cursor; the folder counts set at start
     * clamp that to 0.
     */
    private int queryCountOrZero(Uri uri, String[] projection) {
        int count = queryCount(uri, projection);
        return count < 0 ? 0 : count; 
    }
    
    // 以ID查找节点
    private ContentNode findItemNode(String id) {
        // 空ID
        if (null == id) {
            return null;
        }
        
        // 未分类
        if (id.indexOf(ID_SEPARATOR) == -1) {
            // IDs without the separator, such as the root's, are looked up in the in-memory tree
            // only.
            return rootNode.findContentNodeByID(id);
        }
        
        // id
        String mediaStoreId = id.substring(id.indexOf(ID_SEPARATOR) + 1);
        
        // The suffix after the first separator is the MediaStore row ID: "video_17" gives "17",
        // and the folder ID "video_" gives an empty string. URI, projection, entity template and
        // prefix come from the MediaFormat checks on the whole ID; an ID none of them accepts
        // yields null.
        Uri uri = null;
        String[] projection = null;
        MediaEntity entity = null;
        String idPrefix = null;
        if (MediaFormat.isImage(id)) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_IMAGE;
            entity = new ImageEntity();
            idPrefix = "image";
        } else if (MediaFormat.isAudio(id)) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_AUDIO;
            entity = new AudioEntity();
            idPrefix = "audio";
        } else if (MediaFormat.isVideo(id)) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = PROJECTION_VIDEO;
            entity = new VideoEntity();
            idPrefix = "video";
        } else {
            return null;
        }
        
        // ID为空，表示返回固定文件夹节点下所有媒体
        if (!StringUtils.hasLength(mediaStoreId)) {
            // The folder in rootNode exists only after start(). A fresh FileDirectoryNode with the
            // same ID and parent is filled on every request, so each browse reflects the current
            // MediaStore rows instead of a cached list.
            ContentNode node = rootNode.findContentNodeByID(id);
            if (null == node) {
                return null;
            }
            
            ContentNode folderNode = new FileDirectoryNode(contentDirectory, node.getName());
            folderNode.setID(node.getID());
            folderNode.setParentID(node.getParentID());
            
            // 填充对象
            loadMediaItems(uri, projection, folderNode, entity, idPrefix);
            
            return folderNode;
        }
        
        // A single row is read by appending the numeric suffix to the collection URI; a suffix
        // that is not an integer makes parseInt throw NumberFormatException. The returned item's
        // parent fields point at this temporary node, not at the media folder.
        Uri localUri = ContentUris.withAppendedId(uri, Integer.parseInt(mediaStoreId));
        ContentNode node = new FileDirectoryNode(contentDirectory, "temp");
        
        // 填充对象
        loadMediaItems(localUri, projection, node, entity, idPrefix);
        // No matching row, for example after the file was deleted, leaves the temporary node empty
        // and the lookup returns null.
        if (node.getNNodes() > 0) {
            return node.getContentNode(0);
        }

        return null;
    }
    
    public static String buildProtocolInfo(AttributeList attributeList, String mime) {
        // The result has the form http-get:*:<mime>:<suffix>. With a profile ID, images get PN, CI
        // and FLAGS, other media additionally OP=01 and other flags; without one the suffix is
        // "*", so "audio/mpeg" with no profile yields "http-get:*:audio/mpeg:*".
        String profileID = ProfileParserFactory.createParserContext(mime).parseProfileID(attributeList);

        String suffix = null;
        if (null != profileID) {
            if (MediaClassType.getMediaClassTypeByMime(mime) == MediaClassType.IMAGE) {
                suffix = "DLNA.ORG_PN=" + profileID + ";DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00D00000000000000000000000000000";
            } else {
                suffix = "DLNA.ORG_PN=" + profileID + ";DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
            }
        } else {
            suffix = "*";
        }

        return "http-get:*:" + mime + ":" + suffix;
    }

    
    // 根节点初始化
    private void initRootNode() {
        // The root starts without children; start() adds the folders and stop() removes them.
        rootNode = new RootNode();
        rootNode.setDefaultSearchClass();
        rootNode.setContentDirectory(contentDirectory);
    }

    // 填充对象
    private void loadMediaItems(Uri uri, String[] projection,
            ContentNode parentNode, MediaEntity entity, String idPrefix) {
        // 查询
        Cursor cursor = context.getContentResolver()
                .query(uri, projection, null, null, null);
        // No selection or sort order is given, so every row at the URI is loaded in provider
        // order; a null cursor leaves parentNode unchanged.
        if (null == cursor) {
            return;
        }

        // Time is summed per row around conversion, filling and adding. The check uses the sum
        // before the current row, so the row that crosses 3000 ms is still filled completely and
        // only the following rows skip the lookups.
        long fullLoadTime = 0L;
        try {
            while (cursor.moveToNext()) {
                long startTime = System.currentTimeMillis();
                // Item IDs are idPrefix, the separator and column 0, which is _ID in every
                // projection. For example "video_17". findItemNode parses this form back.
                FileItemNode node = new FileItemNode();
                node.setContentDirectory(contentDirectory);

                // node base info
                node.setID(idPrefix + ID_SEPARATOR + cursor.getString(0));
                node.setParentID(parentNode.getID());
                node.setParentNode(parentNode);
                // 累计加载时间超过3秒后不再读取流派和分辨率
                boolean isShortLoad = fullLoadTime <= 3 * 1000;
                // convert reads the current cursor row into a new entity; the entity parameter
                // only serves as a template for this.
                MediaEntity curEntity = entity.convert(cursor);

                // 填充对象
                fillItemNode(node, curEntity, isShortLoad);

                parentNode.addNode(node);
            
                // The template is replaced by a fresh one from createEntity before the next row.
                entity = entity.createEntity();

                long endTime = System.currentTimeMillis();

                fullLoadTime += endTime - startTime;
            }
        } finally {
            // Closing in finally keeps an exception while filling a row from leaking the cursor.
            cursor.close();
        }
    }
    
    // 填充item对象
    private void fillItemNode(FileItemNode node, MediaEntity entity, boolean isShortLoad) {
        // 标题
        String title = entity.getTitle();
        // An empty title leaves the node's title unchanged.
        if (title.length() > 0) {
            node.setTitle(title);
        }
        
        // classType
        String cls = entity.getMediaClass();
        if (cls.length() > 0) {
            // Audio items get artist, album and composer as creator, with "UNKNOWN" as the
            // transformNvl default. The genre costs an extra query per item, so it is looked up
            // only within the load-time budget.
            if (cls.startsWith("object.item.audioItem")) {
                node.setUPnPArtist(StringUtils.transformNvl(entity.getArtist(), "UNKNOWN"));
                node.setUPnPAlbum(StringUtils.transformNvl(entity.getAlbum(), "UNKNOWN"));
                node.setCreator(StringUtils.transformNvl(entity.getComposer(), "UNKNOWN"));
                
                if (isShortLoad) {
                    String genre = findGenreName(entity.getId());
                    node.setUPnPGenre(StringUtils.transformNvl(genre, "UNKNOWN"));
                } else {
                    node.setUPnPGenre("UNKNOWN");
                }
            } else if (cls.startsWith("object.item.videoItem")) {
                // Video items get genre "UNKNOWN"; other classes, such as images, get none of
                // these fields.
                node.setUPnPGenre("UNKNOWN");
            }
            
            // The UPnP class is set only when the entity reports a non-empty one.
            node.setUPnPClass(cls);
        }
        
        // 设置时间
        node.setDate(entity.getDateModified());
        
        // 文件
        node.setFile(new File(entity.getData()));
        
        // 属性
        AttributeList attributeList = entity.getAttributeList();
        // Reading the resolution opens the image at its DATA path, so it is skipped once the
        // budget is spent. It is added before buildProtocolInfo so it is part of the list passed
        // to the profile parser.
        if (entity instanceof ImageEntity && isShortLoad) {
            attributeList.add(new Attribute("resolution", readImageResolution(entity.getData())));
        }

        // build protocolInfo
        String protocolInfo = buildProtocolInfo(attributeList, entity.getMimeType());
        // The resource URL is the content directory's export URL for this node's ID, such as
        // "audio_42", paired with the protocolInfo and the same attributes.
        node.setResource(contentDirectory.getContentExportURL(node.getID()), protocolInfo,
                attributeList);
        node.setStorageUsed(entity.getSize());
    }

    final int queryCount(Uri uri, String[] projection) {
        Cursor cursor = context.getContentResolver()
         .query(uri, projection, null, null, null);
        // -1 marks a missing cursor, which callers tell apart from an empty collection with count
        // 0.
        int count = -1;
        if (null != cursor) {
            count = cursor.getCount();
            cursor.close();
        }
        
        return count;
    }
    
    // 添加文件夹节点
    private ContentNode addFolderNodes() {
        // Folder names come from the local resource configuration at start time;
        // findContentNodeByID re-applies them as titles whenever the root is requested.
        LocalResourceConfiguration config = contentDirectory.getDLNAContext().getLocalResourceConfiguration();
        // image
        FileDirectoryNode imageNode = new FileDirectoryNode (contentDirectory, config.getImageFolderName());
        imageNode.setID(IMAGE_FOLDER_ID);
        imageNode.setParentID(rootNode.getID());
        // 统计子项数目
        imageNode.setChildCount(queryCountOrZero(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_IMAGE));
        rootNode.addContentNode(imageNode);
        // audio
        FileDirectoryNode audioNode = new FileDirectoryNode (contentDirectory, config.getAudioFolderName());
        audioNode.setID(AUDIO_FOLDER_ID);
        audioNode.setParentID(rootNode.getID());
        audioNode.setChildCount(queryCountOrZero(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_AUDIO));
        rootNode.addContentNode(audioNode);
        // video
        FileDirectoryNode videoNode = new FileDirectoryNode (contentDirectory, config.getVideoFolderName());
        videoNode.setID(VIDEO_FOLDER_ID);
        videoNode.setParentID(rootNode.getID());
        videoNode.setChildCount(queryCountOrZero(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEO));
        rootNode.addContentNode(videoNode);
        
        return rootNode;
    }
    
    // 获取流派名
    private String findGenreName(String audioID) {
        Cursor cursor = null;
        try {
            // Genres of one track are read from the audio collection URI followed by /<id>/genres;
            // only the first genre row is used.
            Uri genresUri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"
                    + audioID + "/genres");
            String[] projection = new String[] { MediaStore.Audio.Genres.NAME };
            cursor = context.getContentResolver().query(genresUri, projection, null, null, null);

            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Any failure, including a null cursor reaching moveToFirst, ends in the empty catch and
        // yields null, which fillItemNode turns into "UNKNOWN".
        return null;
    }
    
    private String readImageResolution(String imagePath) {
        return BitmapDecodeUtil.getImageResolution(imagePath);
    }
    
    @Override
    public ContentNode findContentNodeByID(String id) {
        // A request for the root returns the shared root after refreshing the three folder titles
        // from the current configuration; folders not yet added are skipped by the null checks.
        if (rootNode.getID().equals(id)) {
            LocalResourceConfiguration config = contentDirectory.getDLNAContext().getLocalResourceConfiguration();
            
            ContentNode node = this.rootNode.findContentNodeByID(IMAGE_FOLDER_ID);
            if (null != node) {
                node.setTitle(config.getImageFolderName());
            }
            node = this.rootNode.findContentNodeByID(AUDIO_FOLDER_ID);
            if (null != node) {
                node.setTitle(config.getAudioFolderName());
            }
            node = this.rootNode.findContentNodeByID(VIDEO_FOLDER_ID);
            if (null != node) {
                node.setTitle(config.getVideoFolderName());
            }
            return rootNode;
        }

        // Every other ID, folder or item, is resolved through findItemNode.
        return findItemNode(id);
    }

    @Override
    public String getContentServicePolicyID() {
        return "B";
    }

    /**
     * 获取根节点.
     */
    @Override
    public RootNode getRootNode() {
        return rootNode;
    }
    
    /**
     * Set by start() and used by stop() to unregister; contentResolver is assigned in the
     * constructor.
     */
    private ContentObserver mediaObserver;
    private ContentResolver contentResolver;

    class MediaStoreObserver extends ContentObserver {
        
        public MediaStoreObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            // Each notification cancels the pending recount and schedules a new one 1000 ms later,
            // so a burst of MediaStore changes leads to one recount after the last change. Nothing
            // is scheduled while the policy is not running.
            handler.removeCallbacks(updateTask);
            if (isRunning()) {
                handler.postDelayed(updateTask, 1000);
            }
        }
        
        private Runnable updateTask = new Runnable() {
            
            @Override
            public void run() {
                // Runs on the main-looper handler. A count of -1 from a failed query keeps the
                // folder's previous count. The casts hold because addFolderNodes creates these
                // folders as FileDirectoryNode.
                int size = -1;
                System.out.println("MediaStorePolicy, update media folder size. ");
                ContentNode imageFolder = rootNode.findContentNodeByID(IMAGE_FOLDER_ID);
                if (imageFolder != null) {
                    size = queryCount(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_IMAGE);
                    if (size >=  0) {
                        ((FileDirectoryNode)imageFolder).setChildCount(size);
                    }
                }
                
                ContentNode audioFolder = rootNode.findContentNodeByID(AUDIO_FOLDER_ID);
                if (audioFolder != null) {
                    size = queryCount(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION_AUDIO);
                    if (size >=  0) {
                        ((FileDirectoryNode)audioFolder).setChildCount(size);
                    }
                }
                
                ContentNode videoFolder = rootNode.findContentNodeByID(VIDEO_FOLDER_ID);
                if (videoFolder != null) {
                    size = queryCount(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEO);
                    if (size >=  0) {
                        ((FileDirectoryNode)videoFolder).setChildCount(size);
                    }
                }
            }
        };
        
        private Handler handler;
    }

    /**
     * 启动媒体库策略，启动媒体库监听
     */
    @Override
    public boolean start() {
        // 启动
        if (!isRunning()) {
            // 添加文件夹节点
            addFolderNodes();
            
            // Folders and observer are set up only while isRunning() is false, so starting a
            // running policy adds no second set. notifyForDescendants is true, so changes to
            // single item URIs under each collection also reach onChange.
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                Handler handler = new Handler(looper);
                mediaObserver = new MediaStoreObserver(handler);
                contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, 
                         mediaObserver);
                contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, 
                         mediaObserver);
                contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, 
                         mediaObserver);
            }
        }

        // super.start() is called in every case, after the folders and observer are in place.
        return super.start();
    }

    /**
     * 停止策略，停止媒体库监听
     */
    @Override
    public boolean stop() {
        if (isRunning()) {
            // Removing all children drops the folders, so findItemNode's folder branch returns
            // null until start() adds them again. Unregistering stops further recounts from being
            // scheduled.
            rootNode.removeAllNodes();
            
            if (mediaObserver != null) {
                contentResolver.unregisterContentObserver(mediaObserver);
            }
        }

        return super.stop();
    }
}
