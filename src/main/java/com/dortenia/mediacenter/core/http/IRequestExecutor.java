package com.dortenia.mediacenter.core.http;

import com.dortenia.mediacenter.core.upnp.ssdp.SsdpRequestTask;

/**
 * Runs the work of a received SSDP packet.
 */
public interface IRequestExecutor {
    void ssdpRequestExecute(SsdpRequestTask task);
}
