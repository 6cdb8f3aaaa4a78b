package com.dortenia.mediacenter.dlna.dmp.model;

/**
 * The root container, object ID "0".
 */
public class RootIdentity extends ObjectIdentity {

    public RootIdentity() {
        super("0");
    }
}
