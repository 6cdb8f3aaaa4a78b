/*
 * Builds an SSDP-style X-PLAY message for URI "*", with a MAN header and a millisecond timestamp.
 */
package com.dortenia.mediacenter.dlna.dmc;

import com.dortenia.mediacenter.core.upnp.ssdp.SsdpMessage;

public class MultiPlayRequest extends SsdpMessage {

	public MultiPlayRequest() {
		setMethod("X-PLAY");
		setURI("*");
		setHeader("MAN", "\"x-play\"");
		setHeader("DateTime", System.currentTimeMillis());
	}

}
