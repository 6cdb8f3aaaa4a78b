package com.dortenia.mediacenter.core.upnp.ssdp;

import java.util.function.Consumer;

/**
 * Listens to the SSDP group on its own thread and hands each packet to its consumer: NOTIFY and
 * the X- requests for a control point or renderer, M-SEARCH for a device.
 */
public class SsdpNotifySocket extends SsdpSocketBase implements Runnable {
    private final Consumer<SsdpSearchRequest> consumer;

    private volatile Thread thread;

    public SsdpNotifySocket(Consumer<SsdpSearchRequest> consumer) {
        super(true);
        this.consumer = consumer;
    }

    public void start() {
        thread = new Thread(this, "SSDPNotifySocket");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        thread = null;
        close();
    }

    @Override
    public void run() {
        while (thread == Thread.currentThread()) {
            SsdpSearchRequest packet = receive();
            if (packet == null) {
                return;
            }
            consumer.accept(packet);
        }
    }
}
