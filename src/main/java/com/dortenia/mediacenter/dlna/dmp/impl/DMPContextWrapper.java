/*
 * Adapts the DigitalMediaPlayer interface onto a DLNAContextWrapper by forwarding each interface
 * call unchanged to a separate player instance. The player comes either from the three-argument
 * constructor or from a single later call to attchDigitalMediaPlayer, and it can be set only once
 * by either route. The context goes to the DLNAContextWrapper constructor independently of the
 * player. No arguments are checked or transformed here, so validation, threading and callbacks are
 * whatever the attached player does. hasAttchDigitalMediaPlayer lets callers test for a player
 * before forwarding any call.
 */
package com.dortenia.mediacenter.dlna.dmp.impl;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.DLNAContextWrapper;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.dlna.dmp.DigitalMediaPlayer;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

/**
 * <p>
 * DigitalMediaPlayer接口的包装. <br>
 * 所有方法调用都转给所附加的{@link DigitalMediaPlayer}对象处理.
 */
public class DMPContextWrapper extends DLNAContextWrapper implements DigitalMediaPlayer {
    /**
     * 如果该属性为null时，则表示{@link #attchDigitalMediaPlayer(DigitalMediaPlayer)}方法没有执行，
     * 此时与该对象所有进行交互都会抛出异常.
     */
    private DigitalMediaPlayer digitalMediaPlayer;

    /**
     * Creates a new instance with an empty context.
     */
    public DMPContextWrapper() {
        // Passes a null context to the superclass; both the context and the player must be
        // supplied later.
        super(null);
    }

    /**
     * Creates a new instance with the given context.
     */
    public DMPContextWrapper(DLNAContext context) {
        super(context);
    }

    /**
     * A player given here counts as attached, so a later attchDigitalMediaPlayer call throws.
     */
    public DMPContextWrapper(DLNAContext context, DigitalMediaPlayer digitalMediaPlayer) {
        super(context);
        this.digitalMediaPlayer = digitalMediaPlayer;
    }

    @Override
    public void addDeviceChangeListener(DeviceChangeListener listener) {
        // Like every forwarding method here, this throws NullPointerException if no player has
        // been attached yet.
        digitalMediaPlayer.addDeviceChangeListener(listener);
    }

    @Override
    public void addEventListener(EventListener eventListener) {
        digitalMediaPlayer.addEventListener(eventListener);
    }

    /**
     * <p>
     * 指定实际处理所有方法调用的DigitalMediaPlayer，只能指定一次. <br>
     * 
     * @param digitalMediaPlayer
     */
    public void attchDigitalMediaPlayer(DigitalMediaPlayer digitalMediaPlayer) {
        // Rejects a second attachment even when the first player came from the constructor;
        // passing null when none is set leaves the wrapper unattached.
        if (this.digitalMediaPlayer != null) {
            throw new IllegalStateException("DigitalMediaPlayer already set");
        }

        this.digitalMediaPlayer = digitalMediaPlayer;
    }

    @Override
    public void browseDirectChildren(Device device,
                                     ObjectIdentity objectIdentity,
                                     int startingIndex,
                                     int requestedCount,
                                     String filter,
                                     String sortCriteria,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        // Arguments, including a possibly null filter or sort criteria, go through untouched; the
        // attached player applies any defaults and range checks.
        digitalMediaPlayer.browseDirectChildren(device, objectIdentity, startingIndex,
                requestedCount, filter, sortCriteria, callback);
    }

    @Override
    public void browseDirectChildren(Device device,
                                     ObjectIdentity objectIdentity,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        // The attached player chooses the index and count for this short form.
        digitalMediaPlayer.browseDirectChildren(device, objectIdentity, callback);
    }

    @Override
    public void browseDirectChildren(DeviceItem deviceItem,
                                     ObjectIdentity objectIdentity,
                                     int startingIndex,
                                     int requestedCount,
                                     String filter,
                                     String sortCriteria,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        // Resolving the DeviceItem into a Device, and reporting a missing device, are left to the
        // attached player.
        digitalMediaPlayer.browseDirectChildren(deviceItem, objectIdentity, startingIndex,
                requestedCount, filter, sortCriteria, callback);
    }

    @Override
    public void browseDirectChildren(DeviceItem deviceItem,
                                     ObjectIdentity objectIdentity,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        digitalMediaPlayer.browseDirectChildren(deviceItem, objectIdentity, callback);
    }

    @Override
    public void browseMetaData(Device device,
                               ObjectIdentity objectIdentity,
                               AsyncTaskCallback<BrowseResponse> callback) {
        // Forwarded as is; whether the request runs on the caller's thread depends on the attached
        // player.
        digitalMediaPlayer.browseMetaData(device, objectIdentity, callback);
    }

    @Override
    public void browseMetaData(DeviceItem deviceItem,
                               ObjectIdentity objectIdentity,
                               AsyncTaskCallback<BrowseResponse> callback) {
        digitalMediaPlayer.browseMetaData(deviceItem, objectIdentity, callback);
    }

    @Override
    public void browseRootChildren(Device device, AsyncTaskCallback<BrowseResponse> callback) {
        // The attached player decides which object counts as the root container.
        digitalMediaPlayer.browseRootChildren(device, callback);
    }

    @Override
    public void browseRootChildren(DeviceItem deviceItem, AsyncTaskCallback<BrowseResponse> callback) {
        digitalMediaPlayer.browseRootChildren(deviceItem, callback);
    }

    @Override
    public DLNAControlpoint getControlpoint() {
        // Returns the attached player's control point, so listeners or interceptors added to it
        // affect the shared player, not a copy.
        return digitalMediaPlayer.getControlpoint();
    }

    @Override
    public Device getDevice(DeviceItem deviceItem) {
        // Lookup is done entirely by the attached player; a null result means it found no matching
        // device.
        return digitalMediaPlayer.getDevice(deviceItem);
    }

    @Override
    public Device getDevice(String udn) {
        return digitalMediaPlayer.getDevice(udn);
    }

    /**
     * The only method here that works before a player is attached, so call it first when
     * attachment is uncertain.
     */
    public boolean hasAttchDigitalMediaPlayer() {
        return digitalMediaPlayer != null;
    }

    @Override
    public boolean isRunning() {
        // Before attachment this throws instead of answering false.
        return digitalMediaPlayer.isRunning();
    }

    @Override
    public boolean isSubscribed(Service service) {
        return digitalMediaPlayer.isSubscribed(service);
    }

    @Override
    public void queryMediaContent(Device device,
                                  ObjectIdentity objectIdentity,
                                  int startingIndex,
                                  int requestedCount,
                                  String searchCriteria,
                                  String filter,
                                  String sortCriteria,
                                  AsyncTaskCallback<SearchResponse> callback) {
        // Search parameters are forwarded without defaults for null filter, criteria or sort
        // values.
        digitalMediaPlayer.queryMediaContent(device, objectIdentity, startingIndex,
                requestedCount, searchCriteria, filter, sortCriteria, callback);
    }

    @Override
    public void removeAllDevice() {
        // Clears whatever device store the attached player uses, which may be shared with other
        // players.
        digitalMediaPlayer.removeAllDevice();
    }

    @Override
    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        digitalMediaPlayer.removeDeviceChangeListener(listener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        digitalMediaPlayer.removeEventListener(eventListener);
    }

    @Override
    public boolean restart() {
        // The lifecycle calls start, stop and restart return the attached player's result
        // directly; any locking is the attached player's.
        return digitalMediaPlayer.restart();
    }

    @Override
    public void search() {
        digitalMediaPlayer.search();
    }

    @Override
    public void search(int searchTimeout) {
        // The search overloads map one to one onto the attached player's overloads, so its default
        // target and timeout apply to the shorter forms.
        digitalMediaPlayer.search(searchTimeout);
    }

    @Override
    public void search(String serviceType, int searchTimeout) {
        digitalMediaPlayer.search(serviceType, searchTimeout);
    }

    @Override
    public boolean start() {
        return digitalMediaPlayer.start();
    }

    @Override
    public boolean stop() {
        return digitalMediaPlayer.stop();
    }

    @Override
    public void subscribe(Service service, long timeout) {
        // The timeout is handed over unchanged; the attached player decides whether subscribing
        // runs now or later.
        digitalMediaPlayer.subscribe(service, timeout);
    }

    @Override
    public void unsubscribe(Service service) {
        // Mirrors subscribe; the attached player tracks which services are currently subscribed.
        digitalMediaPlayer.unsubscribe(service);
    }
}
