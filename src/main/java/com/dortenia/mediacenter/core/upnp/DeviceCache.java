/*
 * Keeps one process-wide map from UDN to device, reached through getInstance. Every access locks
 * that single instance, so devices can be found, added and dropped from several threads.
 */
package com.dortenia.mediacenter.core.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The devices the control points of this process have found, by UDN.
 */
public class DeviceCache {
    private static final DeviceCache INSTANCE = new DeviceCache();

    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();

    public static DeviceCache getInstance() {
        return INSTANCE;
    }

    public synchronized Device getDeviceByUDN(String udn) {
        return udn == null ? null : devices.get(udn);
    }

    public synchronized void addDevice(Device device) {
        // A second device with the same UDN replaces the first and keeps its place in the
        // insertion order.
        devices.put(device.getUDN(), device);
    }

    public synchronized Device removeDevice(String udn) {
        return devices.remove(udn);
    }

    public synchronized void clearCache() {
        devices.clear();
    }
}
