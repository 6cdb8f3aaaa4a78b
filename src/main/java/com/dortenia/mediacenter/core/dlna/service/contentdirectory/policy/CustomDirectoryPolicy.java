/*
 * Keeps the shared folders of a DLNA content directory. They are stored in a database table,
 * mirrored in memory as Directory containers under one root node, and rescanned by a background
 * thread. start loads the stored folders, registers a MediaStore observer for images, audio and
 * video, and launches the update loop. stop ends the loop, clears the list, root node and pending
 * map, and unregisters the observer if one was registered. New folders wait in pendingUpdates for
 * the next loop pass, and every folder is rescanned when updatePending is set or the content
 * interval has passed. Flags shared with the observer are volatile, and list changes synchronize
 * on the list.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.policy;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.dortenia.mediacenter.common.database.DatabaseHelper;
import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentServicePolicy;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.Directory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.DirectoryList;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileItemDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.RootNode;
import com.dortenia.mediacenter.core.util.Mutex;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 自定义目录内容管理策略
 */
public class CustomDirectoryPolicy extends ContentServicePolicy implements
        Runnable {
    /**
     * 数据库名
     */
    public static final String DATABASE_NAME = "medialibrary.db";

    /**
     * 共享目录表
     */
    public static final String TAB_DIRECOTRY = "sharedirectory";

    /**
     * 记录ID
     */
    public static final String COL_ID = "id";

    /**
     * 目录名称
     */
    public static final String COL_TITLE = "title";

    /**
     * 目录路径
     */
    public static final String COL_PATH = "path";

    /**
     * 创建时间
     */
    public static final String COL_DATA_DATE = "dataDate";

    static Log LOG = LogFactory.getLog(CustomDirectoryPolicy.class);

    /**
     * 系统内容默认更新间隔：2秒
     */
    private static final int SYSTEM_UPDATE_INTERVAL = 2000;

    /**
     * 默认文件目录更新间隔：2分钟
     */
    private static final int CONTENT_UPDATE_INTERVAL = 2 * 60 * 1000;

    /**
     * 内容目录更新间隔时间
     */
    private long contentUpdateInterval;

    /**
     * Taken from the context in the constructor and used to register and unregister mediaObserver.
     */
    private ContentResolver resolver;

    /**
     * 内容管理定时更新间时间
     */
    private long systemUpdateInterval;

    /**
     * Backs the sharedirectory table. addShareDirectory decides uniqueness from this table, not
     * from the in-memory list.
     */
    private DatabaseHelper dbHelper;

    private Context context;

    /**
     * 内容目录定时更新线程
     */
    Thread updateThread;

    /**
     * Makes start and stop return at once when already in the requested state. While set,
     * insertDirectory queues new folders for a scan and removeDirectory bumps the SystemUpdateID.
     */
    private boolean running;

    /**
     * 服务使用的ContentDirectory
     */
    private ContentDirectory contentDirectory;

    private RootNode rootNode;

    /**
     * Loop guard for run, checked at the top of each pass and cleared by stop. onChange only
     * reacts while it is set.
     */
    private volatile boolean keepUpdating = false;

    /**
     * True while run rescans all folders. The observer's deferred task keeps postponing itself
     * every second while this is set.
     */
    volatile boolean updateInProgress = false;

    /**
     * Forces a full rescan on the next loop pass regardless of the interval. It is set by start
     * and by the observer's deferred task, and cleared by run.
     */
    volatile boolean updatePending = false;

    /**
     * Folders keyed by path that still need a first scan. It is a concurrent map because
     * insertDirectory and removeDirectory change it while run iterates and drains it.
     */
    private Map<String, Directory> pendingUpdates = new ConcurrentHashMap<String, Directory>();

    private ContentObserver mediaObserver;

    /**
     * Held for the whole body of start and of stop through lock and unlock.
     */
    private Mutex mutex = new Mutex();

    /**
     * The live folder list. Structural changes and snapshots synchronize on this object.
     */
    private volatile DirectoryList directories = new DirectoryList();

    /**
     * The root node must exist before any folder is attached to it. The table is created here if
     * absent, so later queries and inserts find it.
     */
    public CustomDirectoryPolicy(ContentDirectory contentDirectory) {
        this.contentDirectory = contentDirectory;
        this.context = contentDirectory.getContext();
        setSystemUpdateInterval(SYSTEM_UPDATE_INTERVAL);
        setContentUpdateInterval(CONTENT_UPDATE_INTERVAL);
        initRootNode();

        resolver = context.getContentResolver();
        // CONFIGURE THE DATABASES CODE SECTION
        AndroidDaoImpl dao = new AndroidDaoImpl(context, DATABASE_NAME);
        dbHelper = new DatabaseHelper(dao);

        createTableIfMissing();
    }

    private boolean addDirectory(Directory directory) {
        return insertDirectory(directory, true);
    }

    /**
     * Paths already in the list are refused with false. The container ID comes from the content
     * directory, keyed by path. The list and the root node change together under the list lock. A
     * folder is queued for a scan only when needUpdate is set and the policy is running.
     */
    private boolean insertDirectory(Directory directory, boolean needUpdate) {
        if (containsDirectory(directory)) {
            return false;
        }
        directory.setContentDirectory(contentDirectory);
        directory.setID(contentDirectory.getNextContainerID(directory.getPath()));
        synchronized (directories) {
            directories.add(directory);
            rootNode.addContentNode(directory);
        }
        if(needUpdate && isRunning()){ // 放到待更新列表中
            pendingUpdates.put(directory.getPath(), directory);
        }
        return true;
    }

    /**
     * Folders are inserted one by one. Duplicates are skipped without notice, and the result is
     * true even then.
     */
    private boolean addDirectories(DirectoryList directories, boolean needUpdate) {
        for (int i = 0; i < directories.size(); i++) {
            Directory directory = directories.getDirectory(i);
            insertDirectory(directory, needUpdate);
        }

        // 目前直接返回true
        return true;
    }

    /**
     * The folder leaves the pending map first, so run will not start its first scan. It is then
     * told to stop any scan in progress before being unlinked. While running, the SystemUpdateID
     * is bumped even if no folder had that path.
     */
    private boolean removeDirectory(String path) {
        pendingUpdates.remove(path);
        synchronized (directories) {
            Directory directory = directories.getDirectoryByPath(path);
            if (directory != null) {
                directory.setNeedStopUpdate(true);
                directories.remove(directory);
                rootNode.removeNode(directory);
            }
        }

        if(isRunning()){
            contentDirectory.updateSystemUpdateID();
        }

        return true;
    }
    
    /**
     * Columns are an auto-incremented id, title, path and dataDate. This class only writes and
     * reads title and path.
     */
    private void createTableIfMissing() {
        if (!dbHelper.isExistTable(TAB_DIRECOTRY)) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(TAB_DIRECOTRY).append(" (");
            sb.append(COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(COL_TITLE).append(" TEXT,");
            sb.append(COL_PATH).append(" TEXT,");
            sb.append(COL_DATA_DATE).append(" INTEGER");
            sb.append(");");
            dbHelper.execSQL(sb.toString());
        }
    }
    
    private boolean containsDirectory(Directory newDirectory) {
        return directories.getDirectoryByPath(newDirectory.getPath()) != null;
    }
    
    /**
     * Loaded with needUpdate false because start then sets updatePending, and the first loop pass
     * rescans every folder anyway.
     */
    private void loadShareDirectories() {
        DirectoryList directories = queryShareDirectory();
        addDirectories(directories, false);
    }

    private void initRootNode() {
        this.rootNode = new RootNode();
        rootNode.setDefaultSearchClass();
        rootNode.setContentDirectory(contentDirectory);
    }
    
    /**
     * Synchronized on the list, as the changes to it are. Directories whose folder no longer exists
     * are removed from the list, the root node and the pending map. The rest are returned in a new
     * list, so a scan iterates that list rather than the live one.
     */
    private DirectoryList snapshotDirectories() {
        DirectoryList snapshots = new DirectoryList();
        synchronized (directories) {
            Iterator<Directory> it = directories.iterator();
            while(it.hasNext()){
                Directory directory = it.next();
                if(!directory.isFileExisted()) { // 检测目录是否还存在
                    pendingUpdates.remove(directory.getPath());
                    rootNode.removeNode(directory);
                    it.remove();
                } else {
                    snapshots.add(directory);
                }
            }
        }
        
        return snapshots;
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // For example, it's becomes it''s, which SQL reads back as a single quote inside the
        // literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 添加共享目录
     */
    public boolean addShareDirectory(File dir) {
        // Missing paths, plain files and shared paths are rejected. The row is inserted first, so
        // a failed insert leaves the in-memory list unchanged.
        if (dir.exists() && dir.isDirectory() && queryShareDirectory().getDirectoryByPath(dir.getAbsolutePath()) == null) {
            String dirName = dir.getName();
            String dirPath = dir.getAbsolutePath();
            // dataDate is left unset. The folder name and absolute path go through escapeSql
            // before being placed inside the quoted literals.
            String sql = "INSERT INTO " + TAB_DIRECOTRY + "(title,path) VALUES ('" + escapeSql(dirName) + "', '" + escapeSql(dirPath) + "');";
            boolean isSuccess = dbHelper.insert(sql, null);
            if (isSuccess) {
                Directory directory = new FileItemDirectory(dirName, dirPath);
                addDirectory(directory);
            }
            return isSuccess;
        }
        return false;
    }

    /**
     * 添加分享目录
     * 
     * @param dirPath
     *            目录路径
     */
    public boolean addShareDirectory(String dirPath) {
        File dir = new File(dirPath);
        return addShareDirectory(dir);
    }

    public boolean deleteShareDirectory(String dirPath) {
        // The in-memory folder is removed even if the row delete fails. The result reports only
        // the database delete.
        String sql = "DELETE FROM " + TAB_DIRECOTRY + " WHERE " + COL_PATH + " = '" + escapeSql(dirPath) + "'";
        boolean isSuccess = dbHelper.delete(sql, null);
        removeDirectory(dirPath);
        return isSuccess;
    }

    @Override
    public ContentNode findContentNodeByID(String id) {
        return getRootNode().findContentNodeByID(id);
    }

    @Override
    public String getContentServicePolicyID() {
        return "A";
    }

    public long getContentUpdateInterval() {
        return contentUpdateInterval;
    }

    @Override
    public RootNode getRootNode() {
        return rootNode;
    }

    public long getSystemUpdateIDInterval() {
        return this.systemUpdateInterval;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void lock() {
        mutex.lock();
    }

    /**
     * 查询共享目录
     */
    public DirectoryList queryShareDirectory() {
        // Each row becomes a fresh FileItemDirectory. It has no ID or content directory until
        // insertDirectory sets them.
        DirectoryList directoryList = new DirectoryList();
        String sql = "SELECT " + COL_TITLE + ", " + COL_PATH + " FROM " + TAB_DIRECOTRY;
        List<Map> directoryMapList = dbHelper.query(sql);
        for (Map directoryMap : directoryMapList) {
            String title = (String) directoryMap.get(COL_TITLE);
            String path = (String) directoryMap.get(COL_PATH);
            Directory directory = new FileItemDirectory(title, path);
            directoryList.add(directory);
        }

        return directoryList;
    }

    @Override
    public void run() {
        // lastUpdate starts at now, so the first full rescan comes from updatePending set by
        // start. After that, a rescan runs once more than contentUpdateInterval has passed. With
        // 2-second sleeps and a 2-minute interval, 120000 / 2000 = 60, so the strict comparison
        // first holds on about the 61st pass.
        long lastUpdate = System.currentTimeMillis();
        while (true) {
            if (!this.keepUpdating) {
                LOG.debug("Exit updating content.");
                break;
            }

            try {
                // An interrupt from stop or from the observer ends the sleep early, and the pass
                // continues at once.
                Thread.sleep(getSystemUpdateIDInterval());
            } catch (InterruptedException e) {
                LOG.debug("It is interrupted.");
            }

            // start replaces updateThread, so an older loop that wakes after a restart exits here
            // instead of scanning alongside the new one.
            if (Thread.currentThread() != this.updateThread) {
                LOG.debug("Exit updating content in old thread.");
                break;
            }

            // Newly added folders get their first scan here. Each entry is removed through the
            // iterator, which the concurrent map allows while other threads add or remove entries.
            Iterator<Map.Entry<String, Directory>> it = pendingUpdates.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<String, Directory> entry = it.next();
                Directory dir = entry.getValue();
                dir.updateContentList();
                it.remove();
            }

            long start = System.currentTimeMillis();
            // updatePending wins over the interval. updateInProgress tells the observer's deferred
            // task that a rescan is under way.
            if (updatePending || (getContentUpdateInterval() < (start - lastUpdate) && !updateInProgress)) {
                LOG.debug("Starting update content directory.");
                lastUpdate = start;
                updatePending = false;
                updateInProgress = true;
                DirectoryList ds = snapshotDirectories(); // 浅拷贝，防止本地其他删除影响
                ds.update();
                updateInProgress = false;
                // Clients see a new SystemUpdateID after every full rescan, even when nothing
                // changed.
                contentDirectory.updateSystemUpdateID();
            }
        }
    }

    public void setContentUpdateInterval(long contentUpdateInterval) {
        this.contentUpdateInterval = contentUpdateInterval;
    }

    public void setSystemUpdateInterval(long systemUpdateInterval) {
        this.systemUpdateInterval = systemUpdateInterval;
    }

    @Override
    public boolean start() {
        if(running){
            return true;
        }
        lock();
        loadShareDirectories();

        // The observer's callbacks and its deferred task run on the main thread through this
        // handler.
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            Handler handler = new Handler(mainLooper);
            mediaObserver = new MediaObserver(handler);

            resolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                    mediaObserver);
            resolver.registerContentObserver(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                    mediaObserver);
            resolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
                    mediaObserver);
        }

        // 开启目录更新任务
        if (this.updateThread != null) {
            // A previous thread gets up to 2 seconds to finish. If it is still alive, it is
            // dropped and later exits at the thread check in run.
            try {
                this.updateThread.join(SYSTEM_UPDATE_INTERVAL);
            } catch (InterruptedException ex) {
                // ignore.
            }
            this.updateThread = null;
        }
        this.updateThread = new Thread(this, "Updating Content");
        this.keepUpdating = true;
        // Set before the thread starts, so its first pass rescans every loaded folder.
        this.updatePending = true;
        this.updateThread.start();

        // 设置running状态
        this.running = true;
        unlock();
        return true;
    }

    @Override
    public boolean stop() {
        if(!running){
            return true;
        }
        lock();
        keepUpdating = false;
        // Every existing folder is told to stop scanning before the list is cleared. The snapshot
        // also prunes folders whose path has vanished.
        snapshotDirectories().stopUpdate(); //防止本地删除影响目录更新
        // Cuts the loop's sleep short. The loop then leaves at its next keepUpdating check.
        updateThread.interrupt();
        directories.removeAllElements();
        rootNode.removeAllNodes();
        pendingUpdates.clear();

        if (mediaObserver != null) {
            resolver.unregisterContentObserver(mediaObserver);
        }

        running = false;
        unlock();
        return true;
    }

    public void unlock() {
        mutex.unlock();
    }

    /**
     * Debounces MediaStore changes. Each change stops the current scans and restarts a one-second
     * timer, so a burst of changes ends in a single rescan request.
     */
    class MediaObserver extends ContentObserver {
        Handler handler;

        /**
         * While a full rescan is still marked in progress, this retries every second. Once it is
         * clear, it sets updatePending and interrupts the loop's sleep, so the rescan starts on
         * the next pass instead of after the content interval.
         */
        Runnable deferredRescan = new Runnable() {
            @Override
            public void run() {
                if (CustomDirectoryPolicy.this.updateInProgress) {
                    handler.postDelayed(deferredRescan, 1000);
                    LOG.debug("Media store changed. ");
                } else {
                    LOG.debug("It has stopped current directory update. ");
                    handler.removeCallbacks(deferredRescan);
                    updatePending = true;
                    updateThread.interrupt();
                }
            }
        };

        public MediaObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LOG.debug("Media store changed. ");
            if (keepUpdating) {
                LOG.debug("Start stop current directory update. ");
                // Scans stop through each folder's own stop flag. The rescan request waits one
                // second after the last change.
                snapshotDirectories().stopUpdate();
                handler.removeCallbacks(deferredRescan);
                handler.postDelayed(deferredRescan, 1000);
            }
        }
    }
}
