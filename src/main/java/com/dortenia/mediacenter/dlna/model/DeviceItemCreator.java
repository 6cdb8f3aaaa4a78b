/*
 * Rebuilds DeviceItem objects from a Parcel and sizes arrays of them for Android's Parcelable
 * machinery.
 */
package com.dortenia.mediacenter.dlna.model;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceItemCreator implements Parcelable.Creator<DeviceItem> {

	@Override
	public DeviceItem createFromParcel(Parcel in) {
		DeviceItem item = new DeviceItem();
		// Reads must follow DeviceItem.writeToParcel exactly: thirteen values, strings and ints in
		// the same sequence.
		item.deviceType = in.readString();
		item.friendlyName = in.readString();
		item.modelName = in.readString();
		item.modelNumber = in.readString();
		item.modelURL = in.readString();
		item.modelDescription = in.readString();
		item.manufacture = in.readString();
		item.udn = in.readString();
		item.iconURL = in.readString();
		item.largestIconURL = in.readString();
		item.localDevice = in.readInt() == 1;
		item.address = in.readString();
		item.port = in.readInt();
		return item;
	}

	@Override
	public DeviceItem[] newArray(int size) {
		// Slots start null.
		return new DeviceItem[size];
	}
}
