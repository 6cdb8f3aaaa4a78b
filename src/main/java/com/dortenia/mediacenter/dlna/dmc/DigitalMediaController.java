/*
 * Declares the control operations for driving a remote media renderer: loading a URL, media item
 * or file, transport control (play, pause, stop, exit, seek, previous, next), volume, mute and
 * transform queries and changes, plus multiSetURI and multiPlay. Most operations return a typed
 * response object, while getMaxVolume returns a bare int and the two multi operations return a
 * boolean. Subclasses supply every operation; this class only holds the target device and an async
 * callback, both in protected fields that subclasses can read directly. The target is chosen
 * through one of the setTargetDevice overloads, two of which resolve it through the inherited
 * getDevice lookup.
 */
package com.dortenia.mediacenter.dlna.dmc;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.CommonControlPlayResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.GetPositionInfoResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.GetTransportInfoResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.avtransport.SetAVTransportURIResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetAllAvailableTransformsResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetAllowedTransformsResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetMuteResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetTransformsResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.GetVolumeResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.SetMuteResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.SetTransformsResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.renderingcontrol.SetVolumeResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.dlna.dmp.impl.DMPContextWrapper;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

import java.io.File;
import java.net.URL;

public abstract class DigitalMediaController extends DMPContextWrapper {

	// 目标设备
	protected Device targetDevice;
	// 异步任务回调
	protected AsyncTaskCallback<BaseActionResponse> asyncTaskCallback;

	/**
	 * Negative, so it can never equal a real code, because those start at 1 and only increase.
	 */
	public static final int INVALID_REQ_CODE = -1;
	/**
	 * Each following code is the previous one plus one, giving PLAY 2 and PAUSE 3, up to
	 * EXITPLAYER 18; inserting a line in the chain shifts every later value.
	 */
	public static final int REQ_CODE_SETAVTRANSPORTURI = 1;
	public static final int REQ_CODE_PLAY = REQ_CODE_SETAVTRANSPORTURI + 1;
	public static final int REQ_CODE_PAUSE = REQ_CODE_PLAY + 1;
	public static final int REQ_CODE_STOPPLAY = REQ_CODE_PAUSE + 1;
	public static final int REQ_CODE_SEEK = REQ_CODE_STOPPLAY + 1;
	public static final int REQ_CODE_PREVIOUS = REQ_CODE_SEEK + 1;
	public static final int REQ_CODE_NEXT = REQ_CODE_PREVIOUS + 1;
	public static final int REQ_CODE_GETVOLUME = REQ_CODE_NEXT + 1;
	public static final int REQ_CODE_SETVOLUME = REQ_CODE_GETVOLUME + 1;
	public static final int REQ_CODE_GETTRANSPORTINFO = REQ_CODE_SETVOLUME + 1;
	public static final int REQ_CODE_GETPOSITIONINFO = REQ_CODE_GETTRANSPORTINFO + 1;
	public static final int REQ_CODE_GETMUTE = REQ_CODE_GETPOSITIONINFO + 1;
	public static final int REQ_CODE_SETMUTE = REQ_CODE_GETMUTE + 1;
	public static final int REQ_CODE_GETALLOWEDTRANSFORMS = REQ_CODE_SETMUTE + 1;
	public static final int REQ_CODE_GETALLTRANSFORMS = REQ_CODE_GETALLOWEDTRANSFORMS + 1;
	public static final int REQ_CODE_GETTRANSFORMS = REQ_CODE_GETALLTRANSFORMS + 1;
	public static final int REQ_CODE_SETTRANSFORMS = REQ_CODE_GETTRANSFORMS + 1;
	public static final int REQ_CODE_EXITPLAYER = REQ_CODE_SETTRANSFORMS + 1;

	public abstract SetAVTransportURIResponse setAVTransportURI(URL url);

	public abstract SetAVTransportURIResponse setAVTransportURI(
			MediaItem mediaItem);

	public abstract SetAVTransportURIResponse setAVTransportURI(
			URL url, String title, String mime, long fileSize,
			int delay);

	public abstract SetAVTransportURIResponse setAVTransportURI(File file);

	public abstract SetAVTransportURIResponse setAVTransportURI(
			File file, int delay);

	public abstract CommonControlPlayResponse play();

	public abstract CommonControlPlayResponse pause();

	public abstract CommonControlPlayResponse stopPlay();

	public abstract CommonControlPlayResponse exitPlayer();

	public abstract CommonControlPlayResponse seek(SeekMode unit, String target);

	public abstract CommonControlPlayResponse previous();

	public abstract CommonControlPlayResponse next();

	public abstract GetTransportInfoResponse getTransportInfo();

	public abstract GetPositionInfoResponse getPositionInfo();

	public abstract GetVolumeResponse getVolume();

	public abstract int getMaxVolume();

	public abstract SetVolumeResponse setVolume(int level);

	public abstract GetMuteResponse getMute();

	public abstract SetMuteResponse setMute(boolean enabled);

	public abstract GetAllowedTransformsResponse getAllowedTransforms();

	public abstract GetAllAvailableTransformsResponse getAllAvailableTransforms();

	public abstract GetTransformsResponse getTransforms();

	public abstract SetTransformsResponse setTransforms(
			String transformName, String transformValue);

	public abstract boolean multiSetURI(File file);

	public abstract boolean multiPlay();

	public Device getTargetDevice() {
		return targetDevice;
	}

	public void setTargetDevice(Device device) {
		// Stores the given device directly, with no lookup.
		targetDevice = device;
	}

	public void setTargetDevice(String uuid) {
		// Resolves the id through the inherited getDevice lookup and stores the result unchecked,
		// replacing any earlier target.
		targetDevice = getDevice(uuid);
	}

	/**
	 * 设置目标设备
	 * 
	 * @param item
	 *            {@link DeviceItem}
	 */
	public void setTargetDevice(DeviceItem item) {
		// Same as the uuid overload, but the inherited lookup resolves the device from a
		// DeviceItem.
		targetDevice = getDevice(item);
	}

	public AsyncTaskCallback<BaseActionResponse> getAsyncTaskCallback() {
		return asyncTaskCallback;
	}

	public void setAsyncTaskCallback(
			AsyncTaskCallback<BaseActionResponse> callback) {
		// Overwrites any earlier callback, so only the latest one is held.
		asyncTaskCallback = callback;
	}

}
