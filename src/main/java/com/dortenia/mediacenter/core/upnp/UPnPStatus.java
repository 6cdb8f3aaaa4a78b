package com.dortenia.mediacenter.core.upnp;

/**
 * The UPnP error of an action: code 0 while none is set.
 */
public class UPnPStatus {
    private int code;

    private String description = "";

    public UPnPStatus() {
    }

    public UPnPStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
