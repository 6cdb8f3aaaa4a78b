/*
 * Declares the control-point side of a DLNA player: a lifecycle (start, stop, restart, isRunning),
 * device discovery by search, ContentDirectory browsing and searching whose results come back
 * through an AsyncTaskCallback, and per-service event subscription. Each browse form has one
 * overload taking a Device and one taking a DeviceItem, and getDevice maps a DeviceItem or a UDN
 * to its Device.
 */
package com.dortenia.mediacenter.dlna.dmp;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

/**
 * A digital media player: finds devices, browses and searches media servers, and subscribes to
 * device events. Browse and search results arrive through the callbacks.
 */
public interface DigitalMediaPlayer {
    void addDeviceChangeListener(DeviceChangeListener listener);

    void addEventListener(EventListener eventListener);

    /**
     * The paging and filter arguments carry the ContentDirectory Browse action's StartingIndex,
     * RequestedCount, Filter and SortCriteria, applied to the children of objectIdentity.
     */
    void browseDirectChildren(Device device, ObjectIdentity objectIdentity, int startingIndex, int requestedCount,
            String filter, String sortCriteria, AsyncTaskCallback<BrowseResponse> callback);

    /**
     * Short form that passes no paging, filter or sort arguments.
     */
    void browseDirectChildren(Device device, ObjectIdentity objectIdentity, AsyncTaskCallback<BrowseResponse> callback);

    void browseDirectChildren(DeviceItem deviceItem, ObjectIdentity objectIdentity, int startingIndex,
            int requestedCount, String filter, String sortCriteria, AsyncTaskCallback<BrowseResponse> callback);

    void browseDirectChildren(DeviceItem deviceItem, ObjectIdentity objectIdentity,
            AsyncTaskCallback<BrowseResponse> callback);

    /**
     * Browses the object itself, the Browse action's BrowseMetadata flag, rather than its
     * children.
     */
    void browseMetaData(Device device, ObjectIdentity objectIdentity, AsyncTaskCallback<BrowseResponse> callback);

    void browseMetaData(DeviceItem deviceItem, ObjectIdentity objectIdentity, AsyncTaskCallback<BrowseResponse> callback);

    void browseRootChildren(Device device, AsyncTaskCallback<BrowseResponse> callback);

    void browseRootChildren(DeviceItem deviceItem, AsyncTaskCallback<BrowseResponse> callback);

    DLNAControlpoint getControlpoint();

    Device getDevice(DeviceItem deviceItem);

    Device getDevice(String udn);

    boolean isRunning();

    boolean isSubscribed(Service service);

    /**
     * searchCriteria is the ContentDirectory Search action's criteria string; the index, count,
     * filter and sort arguments work as in browseDirectChildren.
     */
    void queryMediaContent(Device device, ObjectIdentity objectIdentity, int startingIndex, int requestedCount,
            String searchCriteria, String filter, String sortCriteria, AsyncTaskCallback<SearchResponse> callback);

    void removeAllDevice();

    void removeDeviceChangeListener(DeviceChangeListener listener);

    void removeEventListener(EventListener eventListener);

    boolean restart();

    void search();

    void search(int searchTimeout);

    /**
     * Unlike the two overloads above, this one names a service type to look for.
     */
    void search(String serviceType, int searchTimeout);

    boolean start();

    boolean stop();

    /**
     * timeout is the subscription duration asked of the service; isSubscribed and unsubscribe take
     * the same Service.
     */
    void subscribe(Service service, long timeout);

    void unsubscribe(Service service);
}
