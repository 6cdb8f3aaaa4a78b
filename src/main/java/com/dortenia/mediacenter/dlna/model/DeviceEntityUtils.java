/*
 * Flattens a UPnP Device description into a DeviceItem. It copies the descriptive fields, picks
 * the narrowest and widest icons as two resolved URLs, and splits the location into host and port
 * to flag whether the device is on this machine.
 */
package com.dortenia.mediacenter.dlna.model;

import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Icon;
import com.dortenia.mediacenter.core.upnp.IconList;

/**
 * 设备实体相关工具类
 */
public class DeviceEntityUtils {

	/**
	 * 将Device转换为DeviceItem
	 */
	public static DeviceItem getDeviceItem(Device device) {
		DeviceItem item = new DeviceItem();
		item.setDeviceType(device.getDeviceType());
		item.setFriendlyName(device.getFriendlyName());
		item.setModelName(device.getModelName());
		item.setModelNumber(device.getModelNumber());
		item.setModelURL(device.getModelURL());
		item.setModelDescription(device.getModelDescription());
		item.setManufacture(device.getManufacture());
		item.setUdn(device.getUDN());
		// A null or empty icon list leaves both icon URLs null.
		IconList iconList = device.getIconList();
		if (iconList != null && iconList.size() > 0) {
			Icon icon = iconList.getIcon(0);
			Icon largestIcon = icon;
			// Strict comparisons keep the earlier icon on ties; widths 48, 120, 32 give 32 as
			// smallest and 120 as largest.
			for (int i = 1; i < iconList.size(); i++) {
				Icon tmpIcon = iconList.getIcon(i);
				if (tmpIcon.getWidth() < icon.getWidth()) {
					icon = tmpIcon;
				}
				if (tmpIcon.getWidth() > largestIcon.getWidth()) {
					largestIcon = tmpIcon;
				}
			}
			item.setIconURL(device.getAbsoluteURL(icon.getURL()));
			item.setLargestIconURL(device.getAbsoluteURL(largestIcon.getURL()));
		}
		// Without a location, address stays null, port 0 and localDevice false.
		String url = device.getLocation();
		if (url != null) {
			item.setAddress(HTTP.getHost(url));
			item.setPort(HTTP.getPort(url));
			item.setLocalDevice(HostInterface.isLocalAddress(item.getAddress()));
		}
		return item;
	}
}
