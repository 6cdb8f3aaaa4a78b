package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.RootNode;

/**
 * Where a ContentDirectory takes its content from: a tree under a root node, known by its policy ID.
 */
public abstract class ContentServicePolicy {

    private volatile boolean running;

    public abstract ContentNode findContentNodeByID(String id);

    public abstract String getContentServicePolicyID();

    public abstract RootNode getRootNode();

    public boolean isRunning() {
        return running;
    }

    public boolean start() {
        running = true;
        return true;
    }

    public boolean stop() {
        running = false;
        return true;
    }
}
