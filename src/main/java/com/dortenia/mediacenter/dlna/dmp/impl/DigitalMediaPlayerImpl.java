/*
 * Acts as a DLNA media player: the constructor creates a DLNAControlpoint with NMPR mode off and
 * binds it to the context. start, stop and restart manage that control point under the instance
 * lock, and each successful start adds a MultiPartRequestInterceptor. Browse and search calls
 * check their arguments, build BrowseRequest or SearchRequest objects and pass them with the
 * caller's callback to scheduleActionRequest. DeviceItem overloads look the device up by UDN in
 * the shared DeviceCache and call onCompleted(null, -1) when it is missing. Device searches,
 * subscriptions and direct-children browses are queued through scheduleTask; metadata browses and
 * content queries build their requests on the caller's thread.
 */
package com.dortenia.mediacenter.dlna.dmp.impl;

import com.dortenia.mediacenter.common.util.Assert;
import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.DLNAContextWrapper;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.BrowseRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.SearchRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.http.HttpRequestHandlerResolver;
import com.dortenia.mediacenter.core.http.interceptor.MultiPartRequestInterceptor;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.DeviceCache;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.dlna.dmp.DigitalMediaPlayer;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.dmp.model.RootIdentity;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

public class DigitalMediaPlayerImpl extends DLNAContextWrapper implements DigitalMediaPlayer {

    /**
     * 设备的发现和控制器都是dlna的控制点实现.
     */
    DLNAControlpoint controlpoint;

    public DigitalMediaPlayerImpl() {
        // Starts with no context; attchContext binds one to both the wrapper and the control point
        // later.
        this(null);
    }

    public DigitalMediaPlayerImpl(DLNAContext context) {
        super(context);

        // The control point is created once per instance and reused across every start, stop and
        // restart.
        controlpoint = new DLNAControlpoint();
        controlpoint.setNMPRMode(false);
        controlpoint.setDLNAContext(context);
    }

    /**
     * <p>
     * 检查controlpoint是否初始化. <br>
     */
    final void checkControlpoint() {
        // Throws instead of letting a null field surface later as NullPointerException inside the
        // control point.
        if (controlpoint == null) {
            throw new IllegalStateException("you must first specify the value of the controlpoint object");
        }
    }

    @Override
    public void addDeviceChangeListener(DeviceChangeListener listener) {
        checkControlpoint();

        getControlpoint().addDeviceChangeListener(listener);
    }

    @Override
    public void addEventListener(EventListener eventListener) {
        controlpoint.addEventListener(eventListener);
    }

    @Override
    public void attchContext(DLNAContext context) {
        // Rebinds the control point as well, so requests made after this use the new context
        // instead of the one given at construction.
        super.attchContext(context);

        controlpoint.setDLNAContext(context);
    }

    @Override
    public void browseDirectChildren(final Device device,
                                     final ObjectIdentity objectIdentity,
                                     final int startingIndex,
                                     final int requestedCount,
                                     final String filter,
                                     final String sortCriteria,
                                     final AsyncTaskCallback<BrowseResponse> callback) {
        // The checks run on the caller's thread, so bad arguments throw at once instead of failing
        // inside the scheduled task.
        Assert.notNull(device, "device can not be null. ");
        Assert.notNull(objectIdentity, "id can not be null. ");
        Assert.isTrue(startingIndex >= 0, "startIndex can not be negative. ");
        Assert.isTrue(requestedCount >= 0, "requestCount can not be negative. ");

        // A null filter becomes "*", asking for all properties, and a null sort becomes "",
        // meaning no sorting.
        final String filterValue = filter == null ? "*" : filter;
        final String sortValue = sortCriteria == null ? "" : sortCriteria;

        // The request is built and dispatched later on the scheduled task; the caller returns
        // immediately.
        scheduleTask(new Runnable() {

            @Override
            public void run() {
                // 创建节点浏览请求
                BrowseRequest request = new BrowseRequest(device);
                request.setObjectID(objectIdentity.getId());
                request.setBrowseFlag("BrowseDirectChildren");
                request.setStartingIndex(startingIndex);
                request.setRequestedCount(requestedCount);
                request.setFilter(filterValue);
                request.setSortCriteria(sortValue);
                // The identity object rides on the request as user data, alongside the creation
                // time.
                request.setRequestUserData(objectIdentity);
                request.setRequestTimestamp(System.currentTimeMillis());
                // 定时调用
                scheduleActionRequest(request, callback);
            }
        });
    }

    @Override
    public void browseDirectChildren(Device device,
                                     ObjectIdentity objectIdentity,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        // A null device throws NullPointerException here, before the checks in the full overload.
        String friendlyName = device.getFriendlyName();

        // When the friendly name contains this marker, the request asks for 1000 entries from
        // index 0. Otherwise it sends requestedCount 0, which in the UPnP ContentDirectory Browse
        // action means all remaining children.
        if (friendlyName != null && friendlyName.indexOf("Serviio") != -1) {
            browseDirectChildren(device, objectIdentity, 0, 1000, null, null, callback);
        } else {
            browseDirectChildren(device, objectIdentity, 0, 0, null, null, callback);
        }
    }

    @Override
    public void browseDirectChildren(DeviceItem deviceItem,
                                     ObjectIdentity objectIdentity,
                                     int startingIndex,
                                     int requestedCount,
                                     String filter,
                                     String sortCriteria,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        Device device = getDevice(deviceItem);

        // A missing device is reported synchronously on the caller's thread with a null response
        // and -1.
        if (device == null) {
            // 设备为空，直接回调失败
            callback.onCompleted(null, -1);
        } else {
            browseDirectChildren(device, objectIdentity, startingIndex, requestedCount, filter,
                    sortCriteria, callback);
        }
    }

    @Override
    public void browseDirectChildren(DeviceItem deviceItem,
                                     ObjectIdentity objectIdentity,
                                     AsyncTaskCallback<BrowseResponse> callback) {
        Device device = getDevice(deviceItem);

        if (device == null) {
            // 设备为空，直接回调失败
            callback.onCompleted(null, -1);
        } else {
            browseDirectChildren(device, objectIdentity, callback);
        }
    }

    @Override
    public void browseMetaData(Device device,
                               ObjectIdentity objectIdentity,
                               AsyncTaskCallback<BrowseResponse> callback) {
        // Unlike the direct-children browse, this request is built and scheduled on the caller's
        // thread without a scheduleTask hop.
        Assert.notNull(device, "device can not be null. ");
        Assert.notNull(objectIdentity, "id can not be null. ");

        // 创建BrowseRequest，并设置参数
        BrowseRequest request = new BrowseRequest(device);
        request.setObjectID(objectIdentity.getId());
        // A metadata browse returns the object itself, so index 0 with a count of 1 covers it; no
        // sort criteria are set.
        request.setBrowseFlag("BrowseMetadata");
        request.setStartingIndex(0);
        request.setRequestedCount(1);
        request.setFilter("*");

        // 定时调用
        scheduleActionRequest(request, callback);
    }

    @Override
    public void browseMetaData(DeviceItem deviceItem,
                               ObjectIdentity objectIdentity,
                               AsyncTaskCallback<BrowseResponse> callback) {
        Device device = getDevice(deviceItem);

        if (device == null) {
            // 设备为空，直接回调失败
            callback.onCompleted(null, -1);
        } else {
            browseMetaData(device, objectIdentity, callback);
        }
    }

    @Override
    public void browseRootChildren(Device device, AsyncTaskCallback<BrowseResponse> callback) {
        // A RootIdentity is browsed as an ordinary container, so the friendly-name count rule
        // above also applies here.
        browseDirectChildren(device, new RootIdentity(), callback);
    }

    @Override
    public void browseRootChildren(DeviceItem deviceItem, AsyncTaskCallback<BrowseResponse> callback) {
        Device device = getDevice(deviceItem);

        if (device == null) {
            // 设备为空，直接回调失败
            callback.onCompleted(null, -1);
        } else {
            browseRootChildren(device, callback);
        }
    }

    @Override
    public DLNAControlpoint getControlpoint() {
        return controlpoint;
    }

    @Override
    public Device getDevice(DeviceItem deviceItem) {
        // A null item yields null, which sends the DeviceItem overloads down their
        // onCompleted(null, -1) path.
        if (deviceItem == null) {
            return null;
        }

        return getDevice(deviceItem.getUdn());
    }

    @Override
    public Device getDevice(String udn) {
        // The cache is a process-wide singleton, so lookups see devices found by any control point
        // using it.
        return DeviceCache.getInstance().getDeviceByUDN(udn);
    }

    @Override
    public boolean isRunning() {
        return controlpoint.isRunning();
    }

    @Override
    public boolean isSubscribed(Service service) {
        return controlpoint.isSubscribed(service);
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
        Assert.notNull(device, "device can not be null. ");
        Assert.notNull(objectIdentity, "id can not be null. ");
        Assert.isTrue(startingIndex >= 0, "startIndex can not be negative. ");
        Assert.isTrue(requestedCount >= 0, "requestCount can not be negative. ");

        // Only the filter gets a default; searchCriteria and sortCriteria are sent as given, even
        // when null.
        final String filterValue = filter == null ? "*" : filter;

        SearchRequest request = new SearchRequest(device);
        request.setContainerID(objectIdentity.getId());
        request.setStartingIndex(startingIndex);
        request.setRequestedCount(requestedCount);
        request.setSearchCriteria(searchCriteria);
        request.setFilter(filterValue);
        request.setSortCriteria(sortCriteria);

        scheduleActionRequest(request, callback);
    }

    @Override
    public void removeAllDevice() {
        // Empties the shared cache, so later UDN lookups return null until devices are found
        // again.
        DeviceCache.getInstance().clearCache();
    }

    @Override
    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        checkControlpoint();

        getControlpoint().removeDeviceChangeListener(listener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        controlpoint.removeEventListener(eventListener);
    }

    @Override
    public synchronized boolean restart() {
        // The stop result is ignored; restart reports only whether the new start succeeded.
        controlpoint.stop();
        
        if (controlpoint.start()) {
            controlpoint.addRequestInterceptor(new MultiPartRequestInterceptor());
            
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void search() {
        // Uses a timeout of 3 and searches for all root devices.
        search(3);
    }

    @Override
    public void search(int searchTimeout) {
        // "upnp:rootdevice" is the SSDP search target that every UPnP root device answers.
        search("upnp:rootdevice", searchTimeout);
    }

    @Override
    public void search(final String searchTarget, final int searchTimeout) {
        scheduleTask(new Runnable() {

            @Override
            public void run() {
                // Checked inside the task, so a missing control point throws on the task's thread
                // and never reaches the caller.
                checkControlpoint();

                getControlpoint().search(searchTarget, searchTimeout);
            }
        });
    }

    public void setHandlerResolver(HttpRequestHandlerResolver handlerResolver) {
        controlpoint.setHandlerResolver(handlerResolver);
    }

    @Override
    public synchronized boolean start() {
        // Makes start idempotent: a running control point returns true without adding another
        // interceptor.
        if (isRunning()) {
            return true;
        }

        // The interceptor is added only after a successful start; a failed start leaves none
        // added.
        if (controlpoint.start()) {
            controlpoint.addRequestInterceptor(new MultiPartRequestInterceptor());

            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean stop() {
        // Stopping an already stopped player reports success without touching the control point.
        if (isRunning()) {
            return controlpoint.stop();
        }
        
        return true;
    }

    @Override
    public void subscribe(final Service service, final long timeout) {
        // Subscription happens later on the scheduled task, so the outcome is visible only through
        // isSubscribed or later events.
        scheduleTask(new Runnable() {
            
            @Override
            public void run() {
                controlpoint.subscribe(service, timeout);
            }
        });
    }

    @Override
    public void unsubscribe(final Service service) {
        // Queued the same way as subscribe, so an unsubscribe issued after a subscribe goes into
        // the queue behind it.
        scheduleTask(new Runnable() {
            
            @Override
            public void run() {
                controlpoint.unsubscribe(service);
            }
        });
    }

}
