package com.dortenia.mediacenter.dlna.dmc;

/**
 * The units of the AVTransport Seek action.
 */
public enum SeekMode {
	TRACK_NR("TRACK_NR"), ABS_TIME("ABS_TIME"), REL_TIME("REL_TIME"), ABS_COUNT("ABS_COUNT"),
	REL_COUNT("REL_COUNT"), CHANNEL_FREQ("CHANNEL_FREQ"), TAPE_INDEX("TAPE-INDEX"), FRAME("FRAME");

	private final String mode;

	SeekMode(String mode) {
		this.mode = mode;
	}

	/**
	 * The Unit argument sent, e.g. "REL_TIME".
	 */
	public String getMode() {
		return mode;
	}
}
