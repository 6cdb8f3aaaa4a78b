/*
 * Drives a DLNA renderer, the target device, from a control point by building AVTransport and
 * RenderingControl action requests and sending them. Each public action fills in a request
 * (usually the keep-alive flag, the default instance ID and any arguments) and passes it to
 * dispatchRequest. If an async callback is set, dispatchRequest schedules the request and returns
 * null. Otherwise keep-alive requests go through postRequest, which reuses one shared
 * ActionRequest under the object lock and retries once on failure, and all other requests go
 * through executeRequest. Local files are registered as control point resources keyed by an
 * MD5-derived UUID of their path, and the renderer is given an http URL on the control point's
 * HTTP port. Changing the target device, stopping or exiting closes the shared ActionRequest, so
 * the next keep-alive post opens a fresh one.
 */
package com.dortenia.mediacenter.dlna.dmc.impl;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.Assert;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.enumeration.ServiceType;
import com.dortenia.mediacenter.core.dlna.enumeration.WriteStatus;
import com.dortenia.mediacenter.core.dlna.media.MimeTypeMap;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionRequest;
import com.dortenia.mediacenter.core.dlna.protocols.BaseActionResponse;
import com.dortenia.mediacenter.core.dlna.protocols.request.avtransport.CommonControlPlayRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.avtransport.GetPositionInfoRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.avtransport.GetTransportInfoRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.avtransport.SetAVTransportURIRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.GetAllAvailableTransformsRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.GetAllowedTransformsRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.GetMuteRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.GetTransformsRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.GetVolumeRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.SetMuteRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.SetTransformsRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.renderingcontrol.SetVolumeRequest;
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
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.net.HostInterface;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.dlna.dmc.DigitalMediaController;
import com.dortenia.mediacenter.dlna.dmc.MultiPlayRequest;
import com.dortenia.mediacenter.dlna.dmc.MultiSetURIRequest;
import com.dortenia.mediacenter.dlna.dmc.SeekMode;
import com.dortenia.mediacenter.dlna.dmp.model.MediaItem;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DigitalMediaControllerImpl extends DigitalMediaController {
	/**
	 * Public instance logger, created per instance rather than shared statically.
	 */
	public Log						logger				= LogFactory
																.getLog(DigitalMediaControllerImpl.class);
	/**
	 * Limit passed to removeOldestLocalResource just before a newly built file node is added, in
	 * both multiSetURI and setAVTransportURI(File, int).
	 */
	private static final int		maxLocalResources	= 50;

	/**
	 * getTransportInfo copies the keepAlive field into its request only when more than this many
	 * milliseconds have passed since lastRequestTime.
	 */
	private static final int		keepAliveIntervalMs	= 14000;

	/**
	 * Written only by postRequest after its posts finish. It starts at 0, so the first
	 * getTransportInfo call always counts as past the interval.
	 */
	private long					lastRequestTime;
	/**
	 * Copied into most requests; nothing in this class assigns it after initialization.
	 */
	private boolean					keepAlive			= false;

	/**
	 * Connection shared by keep-alive posts. postRequest creates it lazily, and resetActionRequest
	 * closes it and sets it to null.
	 */
	private ActionRequest			actionRequest;

	/**
	 * Builds an AVTransport control request for the named action, such as "Play" or "Seek", with
	 * the keep-alive flag from the field and the default instance ID.
	 */
	private CommonControlPlayRequest newControlPlayRequest(Device device,
			String action) {
		CommonControlPlayRequest request = new CommonControlPlayRequest(device,
				action);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		return request;
	}

	/**
	 * The node is serialized as DIDL-Lite and sent as CurrentURIMetaData together with the URL.
	 * Returns null when the request was handed to the async callback.
	 */
	private SetAVTransportURIResponse sendSetAVTransportURI(
			FileItemNode rootNode, String url) {
		DIDLLite didlLite = new DIDLLite();
		didlLite.setContentNode(rootNode);
		String metaData = didlLite.toString();

		SetAVTransportURIRequest request = new SetAVTransportURIRequest(
				this.targetDevice);
		request.setDefaultInstanceID();
		request.setCurrentURI(url);
		request.setCurrentURIMetaData(metaData);

		return (SetAVTransportURIResponse) dispatchRequest(request, REQ_CODE_SETAVTRANSPORTURI);
	}

	/**
	 * Hashes the bytes of the source (platform default charset) with MD5, then makes a name-based
	 * UUID from that digest. The same path therefore always yields the same ID, which is how the
	 * setURI methods find a file node they cached earlier. If MD5 is unavailable, the source
	 * string is returned unchanged.
	 */
	private String toUUIDHash(String source) {
		String returnVal = source;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(source.getBytes());
			returnVal = UUID.nameUUIDFromBytes(md5.digest()).toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return returnVal;
	}

	private String buildLocalResourceUrl(Device targetDevice,
			DLNAControlpoint controlpoint, FileItemNode node) {
		if (targetDevice == null) {
			return null;
		}
		String localhostAddress = targetDevice.getInterfaceAddress();
		if (localhostAddress == null) {
			localhostAddress = HostInterface.getFirstUsableAddress();
		}
		String returnVal = "http://" + localhostAddress + ":"
				+ controlpoint.getHTTPPort();
		return returnVal + "/localresource/" + node.getID();
	}

	/**
	 * Only logs and reports the missing device; it never throws.
	 */
	private boolean isTargetDeviceMissing() {
		boolean missing = false;
		if (this.targetDevice == null) {
			logger.error("device is null, Must call setTargetDevice before. ");
			missing = true;
		}
		return missing;
	}

	/**
	 * Closing before nulling releases the old connection. The next postRequest then creates a new
	 * one.
	 */
	private void resetActionRequest() {
		if (this.actionRequest != null) {
			this.actionRequest.close();
			this.actionRequest = null;
		}
	}

	/**
	 * Runs under the object lock so only one post uses the shared ActionRequest at a time. If the
	 * first response is unsuccessful, the connection is replaced and the request is posted exactly
	 * once more. The second response is returned whether or not it succeeds, and lastRequestTime
	 * is updated afterwards.
	 */
	private BaseActionResponse postRequest(BaseActionRequest request) {
		synchronized (this) {
			this.getControlpoint().setUrgentRequesting(true);
			if (this.actionRequest == null) {
				this.actionRequest = new ActionRequest();
			}
			request.setActionRequest(this.actionRequest);
			BaseActionResponse response = request.post();
			if (!response.isSuccessed()) {
				resetActionRequest();
				this.actionRequest = new ActionRequest();
				request.setActionRequest(this.actionRequest);
				response = request.post();
				logger.error("Action request failed, retry do it. ");
			}
			this.lastRequestTime = System.currentTimeMillis();
			this.getControlpoint().setUrgentRequesting(false);
			return response;
		}
	}

	/**
	 * Posts without the shared connection and with no retry. The urgent flag is raised for every
	 * code except the two polls, and it is cleared after every post.
	 */
	private BaseActionResponse executeRequest(BaseActionRequest request,
			int action) {
		// transport info and position info polls are not urgent
		if ((action != REQ_CODE_GETTRANSPORTINFO) && (action != REQ_CODE_GETPOSITIONINFO)) {
			this.getControlpoint().setUrgentRequesting(true);
		}
		this.logger.debug("exec action request in: " + request);
		BaseActionResponse response = request.post();
		this.logger.debug("exec action request result: "
				+ response.isSuccessed());
		this.getControlpoint().setUrgentRequesting(false);
		return response;
	}

	/* Send Request */
	private BaseActionResponse dispatchRequest(BaseActionRequest request,
			int action) {
		// The missing-device check only logs; dispatch continues either way.
		isTargetDeviceMissing();
		// In async mode the result arrives through the callback with the given REQ_CODE, so every
		// public method that casts this result returns null to its caller.
		if (this.asyncTaskCallback != null) {
			scheduleActionRequest(request, action,
					this.asyncTaskCallback);
			return null;
		}
		// The request's own flag decides the path, so a request left at its default flag follows
		// whatever the request class sets.
		if (request.isKeepAliveRequest()) {
			return postRequest(request);
		} else {
			return executeRequest(request, action);
		}

	}

	/**
	 * Sends the "X_Exit" action. The shared connection is closed first and keep-alive is forced
	 * off, so a synchronous send goes through executeRequest.
	 */
	@Override
	public CommonControlPlayResponse exitPlayer() {
		resetActionRequest();
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "X_Exit");
		request.setKeepAliveRequest(false);
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_EXITPLAYER);
	}

	/* Get Request */
	@Override
	public GetAllAvailableTransformsResponse getAllAvailableTransforms() {
		// Unlike the other transform requests, no instance ID is set here before dispatch.
		GetAllAvailableTransformsRequest request = new GetAllAvailableTransformsRequest(
				this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		return (GetAllAvailableTransformsResponse) dispatchRequest(request, REQ_CODE_GETALLTRANSFORMS);
	}

	@Override
	public GetAllowedTransformsResponse getAllowedTransforms() {
		GetAllowedTransformsRequest request = new GetAllowedTransformsRequest(
				this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		return (GetAllowedTransformsResponse) dispatchRequest(request, REQ_CODE_GETALLOWEDTRANSFORMS);
	}

	/**
	 * Reads the maximum of the Volume variable's allowed range from the RenderingControl service
	 * description already held by the device, without sending an action. Returns -1 when the
	 * service or variable is absent or the maximum is not an integer.
	 */
	@Override
	public int getMaxVolume() {
		int maxVolume = -1;

		Service service = this.targetDevice
				.getService(ServiceType.RenderingControl.getId());
		if (service != null) {
			StateVariable stateVar = service.getStateVariable("Volume");
			if (stateVar != null) {
				String maximumStr = stateVar.getAllowedValueRange()
						.getMaximum();
				try {
					maxVolume = Integer.parseInt(maximumStr);
				} catch (NumberFormatException e) {
				}
			}
		}

		return maxVolume;
	}

	@Override
	public GetMuteResponse getMute() {
		GetMuteRequest request = new GetMuteRequest(this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		// Mute is read on the "Master" channel, the same channel setMute writes.
		request.setChannel("Master");
		return (GetMuteResponse) dispatchRequest(request, REQ_CODE_GETMUTE);
	}

	@Override
	public GetPositionInfoResponse getPositionInfo() {
		// No keep-alive flag is set, and executeRequest treats this code as a non-urgent poll.
		GetPositionInfoRequest request = new GetPositionInfoRequest(
				this.targetDevice);
		request.setDefaultInstanceID();
		return (GetPositionInfoResponse) dispatchRequest(request, REQ_CODE_GETPOSITIONINFO);
	}

	@Override
	public GetTransformsResponse getTransforms() {
		GetTransformsRequest request = new GetTransformsRequest(
				this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		return (GetTransformsResponse) dispatchRequest(request, REQ_CODE_GETTRANSFORMS);
	}

	@Override
	public GetTransportInfoResponse getTransportInfo() {
		GetTransportInfoRequest request = new GetTransportInfoRequest(
				this.targetDevice);
		// Example: with the last post 20000 ms ago, 20000 > 14000, so the field's flag is copied.
		// With the last post 5000 ms ago, the request keeps its default flag.
		if (System.currentTimeMillis() - this.lastRequestTime > keepAliveIntervalMs) {
			request.setKeepAliveRequest(this.keepAlive);
		}
		request.setDefaultInstanceID();
		return (GetTransportInfoResponse) dispatchRequest(request, REQ_CODE_GETTRANSPORTINFO);
	}

	@Override
	public GetVolumeResponse getVolume() {
		GetVolumeRequest request = new GetVolumeRequest(this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		request.setChannel("Master");
		return (GetVolumeResponse) dispatchRequest(request, REQ_CODE_GETVOLUME);
	}

	@Override
	public boolean multiPlay() {
		// Broadcasts a MultiPlayRequest over the control point's SSDP search response sockets
		// without checking for a target device, and always reports true.
		this.logger.debug("exec multi play in");
		MultiPlayRequest request = new MultiPlayRequest();
		this.getControlpoint().getSSDPSearchResponseSocketList().post(request);

		this.logger.debug("exec multi play ok");
		return true;
	}

	@Override
	public boolean multiSetURI(File file) {
		this.logger.debug("exec multi setURI in");
		// Unlike the AVTransport methods, this returns false at once when no target device is set.
		if (isTargetDeviceMissing()) {
			return false;
		}

		// The same path always hashes to the same ID, so a file already registered reuses its node
		// and the extension lookup is skipped.
		String fileUUID = toUUIDHash(file.getAbsolutePath());
		DLNAControlpoint controlpoint = this.getControlpoint();
		Assert.notNull(controlpoint, "'controlpoint' can not be null. ");
		FileItemNode rootNode = (FileItemNode) controlpoint
				.getLocalResourceById(fileUUID);
		if (rootNode == null) {
			rootNode = new FileItemNode();
			String title = file.getName();
			String protocolInfo = null;
			String objectClass = null;
			// index > 0 means a name such as ".mp4" gets no extension. For "movie.mp4" the
			// extension is "mp4", and if the map gives mime type M, protocolInfo becomes
			// "http-get:*:M:*". An unknown or missing extension leaves both protocolInfo and the
			// class null.
			int index = title.lastIndexOf(".");
			if (index > 0) {
				String extension = title.substring(index + 1);
				if (MimeTypeMap.getSingleton().hasExtension(extension)) {
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					objectClass = MediaClassType.getDefaultObjectClass(mimeType);
					protocolInfo = "http-get:*:" + mimeType + ":*";
				} else {
					protocolInfo = null;
					objectClass = null;
				}
			}
			rootNode.setID(fileUUID);
			rootNode.setFile(file);
			rootNode.setTitle(title);
			rootNode.setUPnPClass(objectClass);
			rootNode.setPropertyAttribure("res", "protocolInfo", protocolInfo);
			rootNode.setPropertyAttribure("res", "size", file.length() + "");
			rootNode.setRestricted(0);

			// Eviction runs before the add, only when a new node is created.
			controlpoint
					.removeOldestLocalResource(DigitalMediaControllerImpl.maxLocalResources);
			controlpoint.addLocalResource(rootNode);
		}

		String url = buildLocalResourceUrl(targetDevice, controlpoint, rootNode);

		MultiSetURIRequest request = new MultiSetURIRequest();
		request.setURI(url);
		// The broadcast carries the renderer's UDN as the USN, so the intended renderer can be
		// picked out of the multicast.
		request.setUSN(targetDevice.getUDN());

		this.getControlpoint().getSSDPSearchResponseSocketList().post(request);

		this.logger.debug("exec multi setURI ok");
		return true;
	}

	/* Play Request */
	@Override
	public CommonControlPlayResponse next() {
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "Next");
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_NEXT);
	}

	@Override
	public CommonControlPlayResponse pause() {
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "Pause");
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_PAUSE);
	}

	@Override
	public CommonControlPlayResponse play() {
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "Play");
		// Playback is requested at normal speed "1".
		request.setSpeed("1");
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_PLAY);
	}

	@Override
	public CommonControlPlayResponse previous() {
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "Previous");
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_PREVIOUS);
	}

	@Override
	public CommonControlPlayResponse seek(SeekMode mode, String target) {
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "Seek");
		// The seek unit comes from the mode, and the target string is passed through unchanged.
		request.setUnit(mode.getMode());
		request.setTarget(target);
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_SEEK);
	}

	@Override
	public SetAVTransportURIResponse setAVTransportURI(MediaItem item) {
		// The node and URL come from the media item itself, so no local resource is registered.
		FileItemNode rootNode = item.covertToItemNode();
		String url = item.getResourceURL();
		return sendSetAVTransportURI(rootNode, url);
	}

	@Override
	public SetAVTransportURIResponse setAVTransportURI(File file) {
		// A duration of -1 means no duration attribute is added.
		return setAVTransportURI(file, -1);
	}

	@Override
	public SetAVTransportURIResponse setAVTransportURI(File file,
			int durationSeconds) {
		// Same registration as multiSetURI. A cached node keeps the attributes from when it was
		// first built, so a new durationSeconds is ignored for a file that is already registered.
		String fileUUID = toUUIDHash(file.getAbsolutePath());
		DLNAControlpoint controlpoint = this.getControlpoint();
		Assert.notNull(controlpoint, "'controlpoint' can not be null. ");
		FileItemNode rootNode = (FileItemNode) controlpoint
				.getLocalResourceById(fileUUID);
		if (rootNode == null) {
			rootNode = new FileItemNode();
			String title = file.getName();
			String protocolInfo = null;
			String objectClass = null;
			int index = title.lastIndexOf(".");
			if (index > 0) {
				String extension = title.substring(index + 1);
				if (MimeTypeMap.getSingleton().hasExtension(extension)) {
					String mimeType = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					objectClass = MediaClassType.getDefaultObjectClass(mimeType);
					protocolInfo = "http-get:*:" + mimeType + ":*";
				} else {
					protocolInfo = null;
					objectClass = null;
				}
			}
			rootNode.setID(fileUUID);
			rootNode.setFile(file);
			rootNode.setTitle(title);
			rootNode.setUPnPClass(objectClass);
			rootNode.setPropertyAttribure("res", "protocolInfo", protocolInfo);
			rootNode.setPropertyAttribure("res", "size", file.length() + "");
			rootNode.setRestricted(0);

			// Only a positive duration is written; for example, 0 and -1 both leave the attribute
			// absent.
			if (durationSeconds > 0) {
				rootNode.setPropertyAttribure("res", "duration", durationSeconds
						+ "");
			}

			controlpoint
					.removeOldestLocalResource(DigitalMediaControllerImpl.maxLocalResources);
			controlpoint.addLocalResource(rootNode);
		}

		String url = buildLocalResourceUrl(targetDevice, controlpoint, rootNode);

		return sendSetAVTransportURI(rootNode, url);

	}

	@Override
	public SetAVTransportURIResponse setAVTransportURI(URL url) {
		// Defaults: no title, no mime type (so the video class and no res resource), size 0 and
		// duration 0.
		return setAVTransportURI(url, null, null, 0L, 0);
	}

	@Override
	public SetAVTransportURIResponse setAVTransportURI(URL url, String title,
			String mimeType, long fileSize, int durationSeconds) {
		// Only the "http" scheme is accepted, so https is rejected too. The failure reaches the
		// async callback (as REQ_CODE_SETAVTRANSPORTURI) and is also returned, just as a sent
		// request would complete.
		if (!"http".equals(url.getProtocol())) {
			// The failed response is built locally and nothing is sent to the device.
			SetAVTransportURIResponse response = new SetAVTransportURIResponse();
			response.setSuccessed(false);
			if (this.asyncTaskCallback != null) {
				this.asyncTaskCallback.onCompleted(response, REQ_CODE_SETAVTRANSPORTURI);
			}
			this.logger
					.debug("Url is not start with 'http'. " + url.toString());
			return response;
		}
		String urlString = url.toString();

		FileItemNode rootNode = new FileItemNode();
		// Remote URLs are not registered as local resources, so they use the fixed ID "-1" instead
		// of a path hash.
		rootNode.setID("-1");
		rootNode.setParentID("-1");
		rootNode.setTitle(title);
		// Without a mime type, the node falls back to the video media class.
		rootNode
				.setUPnPClass(mimeType != null ? MediaClassType
						.getDefaultObjectClass(mimeType)
						: MediaClassType.VIDEO.getDefaultObjectClass());
		rootNode.setStorageUsed(fileSize);
		rootNode.setWriteStatus(WriteStatus.NOT_WRITABLE.getValue());
		rootNode.setRestricted(0);
		// The res resource with protocolInfo is only added when the mime type is known.
		if (mimeType != null) {
			rootNode.setResource(urlString, "http-get:*:" + mimeType + ":*");
		}
		// Unlike the File variant, duration is always written, even when it is 0.
		rootNode.setPropertyAttribure("res", "duration", durationSeconds + "");
		this.logger.debug(rootNode.toString());

		return sendSetAVTransportURI(rootNode, urlString);
	}

	@Override
	public SetMuteResponse setMute(boolean desiredMute) {
		SetMuteRequest request = new SetMuteRequest(this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		request.setChannel("Master");
		request.setMute(desiredMute);
		return (SetMuteResponse) dispatchRequest(request, REQ_CODE_SETMUTE);
	}

	@Override
	public void setTargetDevice(Device targetDevice) {
		super.setTargetDevice(targetDevice);
		// Drops the shared connection so keep-alive posts to the new device do not reuse one
		// opened for the previous device.
		resetActionRequest();
	}

	@Override
	public void setTargetDevice(DeviceItem targetDeviceItem) {
		super.setTargetDevice(targetDeviceItem);
		resetActionRequest();
	}

	@Override
	public void setTargetDevice(String deviceUDN) {
		super.setTargetDevice(deviceUDN);
		resetActionRequest();
	}

	@Override
	public SetTransformsResponse setTransforms(String transformName, String transformValue) {
		SetTransformsRequest request = new SetTransformsRequest(
				this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		// The name and value are passed straight to the request without checks here.
		request.setTransform(transformName, transformValue);
		return (SetTransformsResponse) dispatchRequest(request, REQ_CODE_SETTRANSFORMS);
	}

	@Override
	public SetVolumeResponse setVolume(int desiredVolume) {
		SetVolumeRequest request = new SetVolumeRequest(this.targetDevice);
		request.setKeepAliveRequest(this.keepAlive);
		request.setDefaultInstanceID();
		request.setChannel("Master");
		// The volume is not clamped here; getMaxVolume reports the renderer's advertised upper
		// bound, or -1.
		request.setDesiredVolume(desiredVolume);
		return (SetVolumeResponse) dispatchRequest(request, REQ_CODE_SETVOLUME);
	}

	@Override
	public CommonControlPlayResponse stopPlay() {
		// Like exitPlayer, this closes the shared connection and forces keep-alive off before
		// sending "Stop".
		resetActionRequest();
		CommonControlPlayRequest request = newControlPlayRequest(
				this.targetDevice, "Stop");
		request.setKeepAliveRequest(false);
		return (CommonControlPlayResponse) dispatchRequest(request, REQ_CODE_STOPPLAY);
	}

}
