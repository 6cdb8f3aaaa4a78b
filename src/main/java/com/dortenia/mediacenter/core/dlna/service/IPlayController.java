package com.dortenia.mediacenter.core.dlna.service;

import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;

/**
 * The player a renderer drives: the application hands its own to the MediaRenderer.
 */
public interface IPlayController {
	boolean adjustVolume(int volume);

	int getVolume();

	boolean isMute();

	boolean setMute(boolean mute);

	boolean execTransform(TransformItem transformItem);
}
