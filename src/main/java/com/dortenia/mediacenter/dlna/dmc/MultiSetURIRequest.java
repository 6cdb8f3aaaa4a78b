/*
 * Builds an SSDP-style X-SET-URI message with a MAN header and a millisecond DateTime timestamp.
 */
package com.dortenia.mediacenter.dlna.dmc;

import com.dortenia.mediacenter.core.upnp.ssdp.SsdpMessage;

public class MultiSetURIRequest extends SsdpMessage {

	public MultiSetURIRequest() {
		setMethod("X-SET-URI");
		setHeader("MAN", "\"x-set-uri\"");
		setHeader("DateTime", System.currentTimeMillis());
	}

}
