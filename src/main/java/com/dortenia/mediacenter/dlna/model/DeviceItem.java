/*
 * Holds the display and network details of one discovered device and carries them across Android
 * component or process boundaries as a Parcelable. writeToParcel emits the fields in a fixed order
 * that DeviceItemCreator reads back in the same order. The fields are package-private so that the
 * creator can assign them directly.
 */
package com.dortenia.mediacenter.dlna.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息实体
 */
public class DeviceItem implements Parcelable {

	/**
	 * Android looks up this static field by name to recreate instances from a Parcel.
	 */
	public static final Parcelable.Creator<DeviceItem> CREATOR = new DeviceItemCreator();

	private static final long serialVersionUID = 1L;

	String deviceType;

	String friendlyName;

	String modelName;

	String modelNumber;

	String modelURL;

	String modelDescription;

	String manufacture;

	String udn;

	/**
	 * Resolved URL of the narrowest icon; largestIconURL holds the widest.
	 */
	String iconURL;

	String largestIconURL;

	// 是否是本机设备
	boolean localDevice;

	// 设备IP地址
	String address;

	// 设备端口
	int port;

	/**
	 * Zero signals that the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getAddress() {
		return address;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIconURL() {
		return iconURL;
	}

	public String getLargestIconURL() {
		return largestIconURL;
	}

	public String getManufacture() {
		return manufacture;
	}

	public String getModelDescription() {
		return modelDescription;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public String getModelURL() {
		return modelURL;
	}

	public int getPort() {
		return port;
	}

	public String getUdn() {
		return udn;
	}

	public boolean isLocalDevice() {
		return localDevice;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public void setLargestIconURL(String largestIconURL) {
		this.largestIconURL = largestIconURL;
	}

	public void setLocalDevice(boolean localDevice) {
		this.localDevice = localDevice;
	}

	public void setManufacture(String manufacture) {
		this.manufacture = manufacture;
	}

	public void setModelDescription(String modelDescription) {
		this.modelDescription = modelDescription;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setModelURL(String modelURL) {
		this.modelURL = modelURL;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUdn(String udn) {
		this.udn = udn;
	}

	@Override
	public String toString() {
		// Lists only the descriptive fields, one "name:value" line each; icon URLs, address, port
		// and the local flag are left out.
		StringBuilder s = new StringBuilder();
		s.append("deviceType:" + deviceType + "\n");
		s.append("friendlyName:" + friendlyName + "\n");
		s.append("modelName:" + modelName + "\n");
		s.append("modelNumber:" + modelNumber + "\n");
		s.append("modelURL:" + modelURL + "\n");
		s.append("modelDescription:" + modelDescription + "\n");
		s.append("manufacture:" + manufacture + "\n");
		s.append("udn:" + udn + "\n");
		return s.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(deviceType);
		dest.writeString(friendlyName);
		dest.writeString(modelName);
		dest.writeString(modelNumber);
		dest.writeString(modelURL);
		dest.writeString(modelDescription);
		dest.writeString(manufacture);
		dest.writeString(udn);
		dest.writeString(iconURL);
		dest.writeString(largestIconURL);
		// The boolean goes out as 1 or 0, matching the creator's "== 1" test.
		dest.writeInt(localDevice ? 1 : 0);
		dest.writeString(address);
		dest.writeInt(port);
	}
}
