package com.dortenia.mediacenter.dlna.dmp.model;

/**
 * Names a content object of a media server by its object ID, e.g. the container to browse.
 */
public class ObjectIdentity {

    private String id;

    public ObjectIdentity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
