/*
 * Declares the segment callbacks of a peer: a remote request to serve, incoming piece data, a
 * not-found reply, the acknowledgement of a sent segment, and have and lost announcements.
 */
package app.datachannel;

import java.nio.ByteBuffer;

/**
 * Segment events of a DataChannelPeer.
 */
public interface PeerEvents {

    void onPieceRequest(String remoteId, String segId, long sn, boolean urgent);

    void onPieceData(String remoteId, String segId, ByteBuffer data);

    void onPieceNotFound(String remoteId, String segId, long sn);

    void onPieceAck(String remoteId, String segId, long sn, long size);

    void onHave(String remoteId, long sn);

    void onLost(String remoteId, long sn);
}
