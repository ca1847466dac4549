package com.cdnbye.sdk;

/**
 * Settings of the signaling client and the data-channel peers.
 */
public class P2pConfig {

    private String wsSignalerAddr;
    private long dcDownloadTimeout;
    private int packetSize;

    /**
     * @param wsSignalerAddr    address of the signaling server, for example ws://127.0.0.1:8080
     * @param dcDownloadTimeout milliseconds a requested segment may take to arrive
     * @param packetSize        bytes of segment data in one binary frame, for example 64000
     */
    public P2pConfig(String wsSignalerAddr, long dcDownloadTimeout, int packetSize) {
        this.wsSignalerAddr = wsSignalerAddr;
        this.dcDownloadTimeout = dcDownloadTimeout;
        this.packetSize = packetSize;
    }

    public String getWsSignalerAddr() {
        return wsSignalerAddr;
    }

    public long getDcDownloadTimeout() {
        return dcDownloadTimeout;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
