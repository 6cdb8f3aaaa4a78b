/*
 * Serves the rendering control of a media renderer. actionControlReceived first checks InstanceID,
 * then sends preset, volume, mute and transform actions to helpers that work through the device's
 * IPlayController and copy accepted values into state variables. getVolumeScale converts between
 * the UPnP Volume range and the Android music stream range. initializeStateVariables fills in
 * constant variables, builds the allowed transforms and hooks LastChange subscriptions, while
 * start creates the transformSettings that X_SetTransforms updates and stop sets it back to null.
 * After SetMute and SetVolume responses, LastChange is updated.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol;

import android.content.Context;
import android.media.AudioManager;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.service.AbstractService;
import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.Transform;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformAllowedValueRange;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformList;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformSettings;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformValue;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.control.StateVariableEventListener;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.Parser;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;

import java.util.List;

/**
 * Implementation of the RenderingControl UPnP Service.
 */
public class RenderingControl extends AbstractService {
	/**
	 * Allowed transforms built in initializeStateVariables; isTransformValid checks requests
	 * against this list and rejects every request while it is null.
	 */
	private TransformList transforms;

	/**
	 * Current transform values. It exists only between start and stop, and actionSetTransforms
	 * merges accepted transforms into it.
	 */
	private TransformSettings transformSettings;

	/**
	 * Creates the default {@link TransformList}.
	 */
	private TransformList createDefaultTransforms() {
		// Two transforms are defined: Zoom runs from 1 to 400 pct in steps of 20 with an inactive
		// value of 100, and Volume runs from 0 to 100 in steps of 1 with an inactive value of 50.
		// All values are strings.
		TransformList transforms = new TransformList();
		Transform zoom = new Transform("Zoom");
		zoom.setFriendlyName("Zoom");
		zoom.setShared(false);
		TransformAllowedValueRange zoomRange = new TransformAllowedValueRange();
		zoomRange.setInactiveValue("100");
		zoomRange.setUnit("pct");
		zoomRange.setMinimum("1");
		zoomRange.setMaximum("400");
		zoomRange.setStep("20");
		zoom.setAllowedValueRange(zoomRange);
		transforms.addTransform(zoom);
		Transform volume = new Transform("Volume");
		volume.setFriendlyName("Volume");
		volume.setShared(false);
		TransformAllowedValueRange volumeRange = new TransformAllowedValueRange();
		volumeRange.setInactiveValue("50");
		volumeRange.setMinimum("0");
		volumeRange.setMaximum("100");
		volumeRange.setStep("1");
		volume.setAllowedValueRange(volumeRange);
		transforms.addTransform(volume);
		return transforms;
	}

	/**
	 * Check Transform with AllowedValueRange
	 * 
	 * @param t:
	 *            Transform will be checked
	 * @return: the Transform(t)'s values are all allowed by AllowedValueRange or not.
	 */
	private boolean isTransformValid(Transform t) {
		// A request passes only when its transform name is in the allowed list and every one of
		// its values is accepted by that transform's isValidValue.
		if (transforms == null)
			return false;
		Transform orig = transforms.getTransform(t.getTransformName());
		if (orig == null)
			return false;
		List<TransformValue> values = t.getTransformValueList();
		if (values == null)
			return false;
		for (int i = 0; i < values.size(); i++) {
			if (!orig.isValidValue(values.get(i).getValue()))
				return false;
		}
		// With an empty list the loop never runs, so this line rejects a transform that carries no
		// values.
		return !values.isEmpty();
	}

	private final boolean rejectInvalidArgs(Action action) {
		// Sets UPnP error 402 Invalid Args and returns false, so callers can return its result
		// directly.
		action.setStatus(402, "Invalid Args");
		return false;
	}

	private TransformSettings createTransformSettings() {
		return new TransformSettings();
	}

	/**
	 * Format input state variable to xml data
	 */
	@Override
	protected String formatStateVariable(StateVariable stateVariable) {
		// Mute and Volume are written with a Master channel attribute, so a Volume of 30 becomes
		// <Volume channel="Master" val="30"/>. All other variables use the inherited format.
		if ("Mute".equals(stateVariable.getName())
				|| "Volume".equals(stateVariable.getName())) {
			return "<" + stateVariable.getName() + " channel=\"Master\""
					+ " val=\""
					+ XML.escapeXMLChars(stateVariable.getValue()) + "\"/>\n";
		}
		return super.formatStateVariable(stateVariable);
	}

	public boolean actionControlReceived(ActionRequest ctrlRequest,
			Action action) {
		String name = action.getName();
		// Check arguments InstanceID
		String instanceID = action.getArgumentValue("InstanceID");
		// The check runs only when the action defines InstanceID. A non-numeric ID such as abc
		// gets 402. An empty ID, or any number other than the exact string 0 (such as 1 or 00),
		// gets 702.
		if (action.getArgument("InstanceID") != null) {
			if (!StringUtils.isEmptyObj(instanceID)
					&& !instanceID.matches("\\d+"))
				return rejectInvalidArgs(action);
			if (StringUtils.isEmptyObj(instanceID)
					|| !"0".equals(instanceID)) {
				action.setStatus(702, "Invalid InstanceID");
				return false;
			}
		}
		// FactoryDefaults is the only preset listed and the only one SelectPreset accepts.
		// Selecting it changes nothing.
		if ("ListPresets".equals(name)) {
			action.setArgumentValue("CurrentPresetNameList",
					"FactoryDefaults");
			return true;
		}
		if ("SelectPreset".equals(name)) {
			String presetName = action.getArgumentValue("PresetName");
			if (!"FactoryDefaults".equals(presetName)) {
				action.setStatus(701, "Invalid Name");
				return false;
			}
			return true;
		} else if ("GetVolume".equals(name)) {
			return actionGetVolume(action);
		} else if ("SetVolume".equals(name)) {
			return actionSetVolume(action);
		} else if ("GetMute".equals(name)) {
			return actionGetMute(action);
		} else if ("SetMute".equals(name)) {
			return actionSetMute(action);
		} else if ("X_GetAllowedTransforms".equals(name)) {
			return actionGetAllowedTransforms(action);
		} else if ("X_GetAllAvailableTransforms".equals(name)) {
			return actionGetAllAvailableTransforms(action);
		} else if ("X_GetTransforms".equals(name)) {
			return actionGetTransforms(action);
		} else if ("X_SetTransforms".equals(name)) {
			return actionSetTransforms(action);
		}
		// Names not handled here go to AbstractService.
		return super.actionControlReceived(ctrlRequest, action);
	}

	public boolean actionControlResponsed(ActionRequest ctrlRequest,
			Action action) {
		String name = action.getName();
		// For these two actions updateLastChangeStateVariable is called, so that LastChange
		// follows the changed Mute or Volume variable.
		if ("SetMute".equals(name) || "SetVolume".equals(name)) {
			updateLastChangeStateVariable();
			return true;
		}
		return super.actionControlResponsed(ctrlRequest, action);
	}

	/**
	 * Sets the argument from the state variable 'AllAllowedTransformSettings'.
	 */
	public boolean actionGetAllAvailableTransforms(Action action) {
		return action
				.setArgumentValueFromRelatedStateVariable("AllAllowedTransformSettings");
	}

	/**
	 * Sets the argument from the state variable 'CurrentAllowedTransformSettings'.
	 */
	public boolean actionGetAllowedTransforms(Action action) {
		return action
				.setArgumentValueFromRelatedStateVariable("CurrentAllowedTransformSettings");
	}

	public boolean actionGetMute(Action action) {
		String channel = action.getArgumentValue("Channel");
		// Only the Master channel is supported; any other channel, or a missing one, gets 402.
		if (!"Master".equals(channel)) {
			return rejectInvalidArgs(action);
		}
		int muted = 0;
		// While the player volume is 0, the stored Mute variable is reported instead of asking the
		// player. Otherwise the player's own mute flag is used.
		if (getPlayController().getVolume() == 0)
			muted = "1".equals(getStateVariableValue("Mute")) ? 1 : 0;
		else
			muted = getPlayController().isMute() ? 1 : 0;
		action.setArgumentValue("CurrentMute", muted);
		return true;
	}

	/**
	 * Sets the argument from the state variable 'CurrentTransformValues'.
	 */
	public boolean actionGetTransforms(Action action) {
		return action
				.setArgumentValueFromRelatedStateVariable("CurrentTransformValues");
	}

	public boolean actionGetVolume(Action action) {
		String channel = action.getArgumentValue("Channel");
		if (!"Master".equals(channel)) {
			return rejectInvalidArgs(action);
		}
		// The maximum is parsed from the Volume variable's allowed range. A non-numeric maximum
		// throws NumberFormatException, which is not caught here.
		int maxVolume = Integer.parseInt(getStateVariable("Volume")
				.getAllowedValueRange().getMaximum());

		double scale = getVolumeScale(maxVolume);

		int curVolume = 0;
		// Player volume is scaled up, rounded and clamped to 0..maxVolume. For example, maximum
		// 100 with a 15-step stream gives scale 6.667, so player volume 7 becomes (int)(46.67 +
		// 0.5) = 47.
		if (scale > 1) {
			curVolume = getPlayController().getVolume();
			curVolume = (int) (curVolume * scale + 0.5);
			if (curVolume > maxVolume) {
				curVolume = maxVolume;
			}

			if (curVolume < 0) {
				curVolume = 0;
			}
		} else {
			curVolume = getPlayController().getVolume();
		}

		action.setArgumentValue("CurrentVolume", curVolume);
		return true;
	}

	public boolean actionSetMute(Action action) {
		String channel = action.getArgumentValue("Channel");
		if (!"Master".equals(channel)) {
			return rejectInvalidArgs(action);
		}
		String desiredMute = action.getArgumentValue("DesiredMute");
		boolean mute = false;
		// 1, yes or true mean mute, and 0, no or false mean unmute; the words are compared
		// case-insensitively. Anything else, null included, gets 402.
		if ("1".equals(desiredMute) || "yes".equalsIgnoreCase(desiredMute)
				|| "true".equalsIgnoreCase(desiredMute))
			mute = true;
		else if ("0".equals(desiredMute) || "no".equalsIgnoreCase(desiredMute)
				|| "false".equalsIgnoreCase(desiredMute))
			mute = false;
		else {
			return rejectInvalidArgs(action);
		}
		boolean ret = getPlayController().setMute(mute);
		// The Mute variable changes only if the player accepted the change.
		if (ret)
			setStateVariable("Mute", mute ? 1 : 0);
		return ret;
	}

	/**
	 * X_SetTransforms(DesiredTransformValues)
	 */
	public boolean actionSetTransforms(Action action) {
		String desiredTransformValues = action
				.getArgumentValue("DesiredTransformValues");
		// A missing argument, unparsable XML, a node that is not TransformSettings, a request with
		// no transform nodes or an invalid transform all return false without setting any status
		// code.
		if (desiredTransformValues == null)
			return false;
		Parser parser = UPnP.getXMLParser();
		try {
			Node node = parser.parse(desiredTransformValues);
			if (!TransformSettings.isTransformSettingsNode(node))
				return false;
			TransformSettings transformSettings = new TransformSettings(node);
			int n = transformSettings.getTransformNNodes();
			if (n <= 0) {
				return false;
			}
			// Only the first transform in the request is checked and applied; any later ones are
			// ignored.
			Transform t = transformSettings.getTransform(0);
			if (!isTransformValid(t)) {
				return false;
			}
			// The merged settings are published, not just this transform, and the player is told
			// only after the state variable is set.
			this.transformSettings.addOrUpdateTransform(t);
			setStateVariable("X_TransformSettings", this.transformSettings.toString());
			getPlayController().execTransform(new TransformItem(t));
			return true;
		} catch (ParserException ex) {

		}
		return false;
	}

	public IPlayController getPlayController() {
		// The cast throws ClassCastException if the owning device is not a MediaRenderer.
		return ((MediaRenderer) device)
				.getPlayController();
	}

	public String getServiceMetaXmlns() {
		return "urn:schemas-upnp-org:metadata-1-0/RCS/";
	}

	public void initializeStateVariables() {
		setStateVariable("A_ARG_TYPE_InstanceID", "0");
		setStateVariable("A_ARG_TYPE_Channel", "Master");
		setStateVariable("PresetNameList", "FactoryDefaults");
		StateVariable lastChangeState = getStateVariable("LastChange");
		// The listener is attached only when getStateVariable finds LastChange.
		if (lastChangeState != null) {
			// Refreshes Mute and Volume when a new subscriber arrives
			lastChangeState.setEventListener(new StateVariableEventListener() {
				public boolean eventNewSubscriptionRecieved(
						StateVariable sv) {
					// On each new subscription, Mute and Volume are read again from the player,
					// then LastChange is refreshed whether or not a player exists.
					if (getPlayController() != null) {
						setStateVariable("Mute",
								(getPlayController().isMute() ? 1 : 0));
						int volume = getPlayController().getVolume();

						int maxVolume = Integer
								.parseInt(getStateVariable("Volume")
										.getAllowedValueRange().getMaximum());

						double scale = getVolumeScale(maxVolume);

						if (scale > 1) {
							// Unlike GetVolume, this step truncates instead of rounding. Player
							// volume 7 with scale 6.667 is evented as 46, while GetVolume reports
							// 47.
							volume = (int) (volume * scale);
							if (volume > maxVolume) {
								volume = maxVolume;
							}

							if (volume < 0) {
								volume = 0;
							}
							setStateVariable("Volume", volume);
						} else {
							setStateVariable("Volume", volume);
						}
					}
					refreshLastChangeValue();
					return true;
				}
			});
		}
		// The allowed list is rebuilt on every call, and its XML form is published as
		// X_AllowedTransformSettings.
		transforms = createDefaultTransforms();
		setStateVariable("X_AllowedTransformSettings", transforms.toString());

	}

	/**
	 * The ratio of the Volume state's maximum to the music stream's, or 1 when the stream has as
	 * many steps or more. GetVolume, SetVolume and the evented Volume all use this one scale.
	 */
	private double getVolumeScale(int maxVolume) {
		double scale = 1;
		AudioManager am = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		int amMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scaling applies only when the UPnP maximum is above the stream's, e.g. 100 against 15
		// gives 6.667. A stream maximum of 0 leaves the scale at 1, which avoids dividing by zero.
		if (maxVolume > amMaxVolume && amMaxVolume > 0) {
			scale = (double) maxVolume / amMaxVolume;
		}
		return scale;
	}

	public boolean actionSetVolume(Action action) {
		try {
			String channel = action.getArgumentValue("Channel");
			if (!"Master".equals(channel)) {
				return rejectInvalidArgs(action);
			}

			String desiredVolume = action.getArgumentValue("DesiredVolume");
			// An empty DesiredVolume gets 402. A non-numeric one throws in parseInt and, like any
			// other exception in this method, returns false with no status code.
			if (StringUtils.isEmptyObj(desiredVolume))
				return rejectInvalidArgs(action);
	
			int maxVolume = Integer.parseInt(getStateVariable("Volume")
					.getAllowedValueRange().getMaximum());

			double scale = getVolumeScale(maxVolume);

			int volume = Integer.parseInt(desiredVolume);
			// The range is checked in UPnP units, then the value is divided by the scale and
			// rounded for the player, so 47 / 6.667 + 0.5 gives 7. The Volume variable keeps the
			// requested 47.
			if (volume < 0 || volume > maxVolume)
				return rejectInvalidArgs(action);

			boolean ret = getPlayController().adjustVolume((int) ((volume / scale) + 0.5));
			if (ret)
				setStateVariable("Volume", volume);
			return ret;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean start() {
		// Each start replaces any earlier TransformSettings with a new one and publishes its XML
		// as X_TransformSettings.
		super.start();
		transformSettings = createTransformSettings();
		String xml = transformSettings.toString();
		setStateVariable("X_TransformSettings", xml);
		return true;
	}

	public boolean stop() {
		boolean stopped = super.stop();
		transformSettings = null;
		return stopped;
	}
}
