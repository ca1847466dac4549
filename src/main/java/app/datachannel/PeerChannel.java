/*
 * Declares a connection to one remote peer: the calls its owner makes to send signals, segments
 * and requests and to track which sequence numbers the remote holds, and the callbacks through
 * which the channel reports signals, state changes and binary data.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentDownloader;

import java.nio.ByteBuffer;

/**
 * A connection to one remote peer: the calls its owner makes, and the events its channel reports.
 */
public interface PeerChannel {

    void onJsonReceived(JSONObject json);

    void onChannelOpen(String info);

    void onChannelClosed(String info);

    void onChannelFailed(String info);

    void onBinaryReceived(ByteBuffer buffer);

    /**
     * The outcome reaches the given downloader as onDownloaded or onFailed.
     */
    void requestPiece(String segId, long sn, SegmentDownloader downloader);

    boolean isReady();

    void close();

    void dispose();

    void sendRaw(JSONObject json);

    void setBitmap(JSONArray bitmap);

    void addRemoteHave(Long sn);

    void removeRemoteHave(Long sn);

    boolean hasRemoteHave(Long sn);

    void sendSegment(Segment segment);

    void sendRequest(long sn, boolean isUrgent);
}
