package com.cdnbye.core.segment;

import java.io.IOException;

/**
 * Receives the outcome of one segment request made with PeerChannel.requestPiece.
 */
public interface SegmentDownloader {

    void onDownloaded(byte[] data, String contentType) throws IOException;

    void onFailed(String segId);
}
