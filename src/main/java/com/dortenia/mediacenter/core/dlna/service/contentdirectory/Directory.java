package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;

import java.io.File;

/**
 * A container backed by a local folder. Its name is its title; updateContentList() refreshes its
 * children from the folder and should stop early once setNeedStopUpdate(true) is called.
 */
public abstract class Directory extends ContainerNode {

    private String path;

    private volatile boolean needStopUpdate;

    public Directory(String name, String path) {
        setTitle(name);
        setUPnPClass("object.container.storageFolder");
        setPath(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFileExisted() {
        return path != null && new File(path).exists();
    }

    public boolean isNeedStopUpdate() {
        return needStopUpdate;
    }

    public void setNeedStopUpdate(boolean needStopUpdate) {
        this.needStopUpdate = needStopUpdate;
    }

    public abstract void updateContentList();
}
