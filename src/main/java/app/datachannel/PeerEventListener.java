package app.datachannel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Connection events of a DataChannelPeer. sendSignal carries a signaling message to the remote peer,
 * whose sendRaw takes it.
 */
public interface PeerEventListener {

    void sendSignal(String remoteId, JSONObject signal);

    void onDataChannelOpen(String remoteId);

    void onDataChannelClose(String remoteId);

    void onDataChannelFailed(String remoteId);

    void onPeerData(String remoteId, JSONArray field);
}
