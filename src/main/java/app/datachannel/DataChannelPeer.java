/*
 * Runs one peer-to-peer link over an RtcDataChannel, exchanging JSON control events and binary
 * chunks that carry whole segments. An outgoing segment is announced by a PIECE header with a
 * chunk count and size, then sent in packet-size chunks. The receiver counts the chunks, rebuilds
 * the segment, hands it to the pending SegmentDownloader and the PeerEvents callback, and replies
 * with PIECE_ACK. Until that ack arrives, requests from the remote are parked in a queue and
 * replayed one per ack. Connection state goes to the PeerEventListener, and timers fail the link
 * if it does not open within 20 seconds or if a requested piece does not arrive within the
 * configured timeout.
 */
package app.datachannel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentDownloader;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DataChannelPeer implements PeerChannel {

    /**
     * Values of the event key; each incoming one selects a branch in onEvent, and each outgoing
     * message carries one of them.
     */
    private static String REQUEST_EVENT = "REQUEST";
    private static String PIECE_NOT_FOUND_EVENT = "PIECE_NOT_FOUND";
    private static String PIECE_EVENT = "PIECE";
    private static String PIECE_ACK_EVENT = "PIECE_ACK";
    private static String BITFIELD_EVENT = "BITFIELD";
    private static String CHOKE_EVENT = "CHOKE";
    private static String UNCHOKE_EVENT = "UNCHOKE";
    private static String HAVE_EVENT = "HAVE";
    private static String LOST_EVENT = "LOST";
    private static String CLOSE_EVENT = "CLOSE";

    /**
     * Field names used in the JSON messages sent and read here.
     */
    private static String eventKey = "event";
    private static String segIdKey = "seg_id";
    private static String snKey = "sn";
    private static String levelKey = "level";
    private static String attachmentsKey = "attachments";
    private static String urgentKey = "urgent";
    private static String fieldKey = "field";
    private static String sizeKey = "size";

    private SegmentDownloader downloader;
    private PeerEvents pieceCallback;
    private RtcDataChannel dataChannel;
    /**
     * Sequence numbers the remote peer is known to have; pollNextSn skips any queued request found
     * here.
     */
    private Set<Long> peerBitmap;
    private PeerEventListener listener;
    /**
     * Sequence numbers the remote asked for while pieceAckPending was set; the tail is taken
     * first, so urgent requests, which are added at the tail, jump ahead.
     */
    private LinkedList<Long> requestQueue;
    /**
     * Binary chunks of the piece now arriving, in arrival order.
     */
    private List<ByteBuffer> pieceBuffers;
    /**
     * When set, addRemoteHave trims peerBitmap to recent sequence numbers.
     */
    private boolean bitmapLimited;
    private Timer downloadTimer;
    private Timer connectTimer;
    private P2pConfig config;
    private boolean paused;
    /**
     * Set while a request of ours is outstanding; it keeps isReady false.
     */
    private boolean downloading;

    public boolean connected;
    /**
     * Set by sendSegment and cleared by the remote's PIECE_ACK; while it is set, incoming requests
     * are queued instead of served.
     */
    private boolean pieceAckPending;
    /**
     * Chunks still expected for the current piece; set from the PIECE header and counted down for
     * each binary message.
     */
    private int pendingPieces;
    /**
     * Header of the piece being received, used to check its size and to fill in the ack.
     */
    private String currentSegId;
    private long currentSn;
    private int currentSize;
    public String peerId;
    public String remoteId;

    public DataChannelPeer(String localId, String remoteId, boolean isActive, P2pConfig config, PeerEventListener listener, boolean bitmapLimited) {
        this.config = config;
        this.remoteId = remoteId;
        this.listener = listener;
        // The active side puts its own id first and the passive side puts the remote id first, so
        // two ends built with opposite flags get the same peerId.
        peerId = isActive ? String.format("%s-%s", localId, remoteId) : String.format("%s-%s", remoteId, localId);
        peerBitmap = new HashSet<>();
        requestQueue = new LinkedList<>();
        pieceBuffers = new ArrayList<>();
        this.bitmapLimited = bitmapLimited;

        dataChannel = new RtcDataChannel(peerId, isActive, config, this);
        // Fails the link after 20 seconds unless onChannelOpen, close or dispose cancels this
        // timer first.
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onConnectTimeout();
            }
        }, 20000);

    }

    private void onConnectTimeout() {
        Logger.w("dc %s connection timeout", peerId);
        if (listener != null) {
            listener.onDataChannelFailed(remoteId);
        }
    }

    /**
     * Sends only while the channel exists and is connected; returns false both when nothing is
     * sent and when the send itself fails.
     */
    private boolean sendJson(JSONObject json) {
        if (dataChannel != null && dataChannel.isConnected()) {
            boolean ret = dataChannel.sendJson(json);
            if (!ret) {
                Logger.w("datachannel send json error!");
            }
            return ret;
        }
        return false;
    }

    /**
     * Returns 0 when the queue is empty, so callers treat 0 as no request. It takes from the tail
     * and recurses past any sn the remote already has; e.g. a queue of [5, 7] with 7 in peerBitmap
     * drops 7 and returns 5.
     */
    private long pollNextSn() {
        if (requestQueue.size() == 0) {
            return 0;
        }
        Long sn = requestQueue.pollLast();
        if (sn == null) {
            return 0;
        } else if (peerBitmap.contains(sn)) {
            Logger.i("peer already has %d", sn);
            return pollNextSn();
        } else {
            return sn;  // 正常获取到下一个需要请求的sn
        }
    }

    public void setPieceCallback(PeerEvents pieceCallback) {
        this.pieceCallback = pieceCallback;
    }
    /**
     * JSON coming up from the channel is passed to the listener as a signal for the remote;
     * sendRaw carries signals the other way.
     */
    @Override
    public void onJsonReceived(JSONObject json) {
        listener.sendSignal(remoteId, json);
    }

    @Override
    public void onChannelOpen(String info) {
        Logger.i("simplechannel open");
        connectTimer.cancel();
        // The flag makes sure a repeated open is reported to the listener only once.
        if (!connected) {
            listener.onDataChannelOpen(remoteId);
            connected = true;
        }
    }

    @Override
    public void onChannelClosed(String info) {
        Logger.i("simplechannel closed");
        listener.onDataChannelClose(remoteId);
    }

    @Override
    public void onChannelFailed(String info) {
        Logger.i("simplechannel failed");

        listener.onDataChannelFailed(remoteId);
    }

    /**
     * Binary that arrives when no chunk is expected is dropped. The method is synchronized with
     * onEvent and with the download timer's handoff, so the chunk count and the downloader do not
     * change under it.
     */
    @Override
    public synchronized void onBinaryReceived(ByteBuffer buffer) {
        if (pendingPieces <= 0) {
            Logger.w("datachannel received unexpected binary data");
            return;
        }
        pieceBuffers.add(buffer);
        pendingPieces--;
        // Once the last chunk is in, the sizes are summed; e.g. chunks of 64000 and 36000 bytes
        // match a header size of 100000 and are copied into one buffer.
        if (pendingPieces == 0) {
            // 收完所有分片
            long totalSize = 0;
            for (ByteBuffer chunk : pieceBuffers) {
                totalSize += chunk.remaining();
            }
            if (totalSize == currentSize) {
                // put advances each chunk's position, and flip then sets the buffer to read from 0
                // up to currentSize.
                ByteBuffer totalBuffer = ByteBuffer.allocate(currentSize);
                for (ByteBuffer chunk : pieceBuffers) {
                    totalBuffer.put(chunk);
                }
                totalBuffer.flip();
                // 收到的是完整文件
                if (downloader != null) {
                    if (downloadTimer != null) { // 删除TimerTask 否则下载完成后仍会调用TimerTask中的run方法 清空downloader
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    // If the downloader throws IOException, the same segment is reported as failed
                    // instead; finally clears the downloader either way, so it is reported only
                    // once.
                    try {
                        byte[] data = totalBuffer.array();
                        if (downloader != null) {
                            downloader.onDownloaded(data, Segment.getDefaultContentType());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (downloader != null) {
                            downloader.onFailed(currentSegId);
                        }
                    } finally {
                        downloader = null;
                    }

                }
                // The callback gets the assembled buffer whether or not a downloader was waiting
                // for it.
                if (pieceCallback != null) {
                    pieceCallback.onPieceData(remoteId, currentSegId, totalBuffer);
                }

            } else {
                // A size mismatch fails the pending download but still falls through to the ack
                // below.
                Logger.e("expectedSize not equal to totalSize!");

                if (downloader != null) {
                    if (downloadTimer != null) { // 删除TimerTask 否则下载完成后仍会调用TimerTask中的run方法 清空downloader
                        downloadTimer.cancel();
                        downloadTimer = null;
                    }
                    downloader.onFailed(currentSegId);
                    downloader = null;
                }
            }

            // Reset for the next piece; the ack is sent on both the matching and the mismatched
            // paths and carries the header's sn, segId and size.
            pieceBuffers.clear();

            // Cleared even on a mismatch, so isReady can turn true again.
            downloading = false;

            JSONObject ack = new JSONObject();
            ack.put(eventKey, PIECE_ACK_EVENT);
            ack.put(snKey, currentSn);
            ack.put(segIdKey, currentSegId);
            ack.put(sizeKey, currentSize);
            sendJson(ack);


        }

    }

    /**
     * Dispatches one control message by its event field. It is synchronized with onBinaryReceived,
     * so a PIECE header cannot reset the chunk state while chunks are being assembled.
     */
    public synchronized void onEvent(JSONObject json) {
        String evt = json.getString(eventKey);
        if(evt.equals(BITFIELD_EVENT)) {
            // The remote's full bitfield goes to the listener, not into peerBitmap; setBitmap is
            // where that set gets filled.
            JSONArray field = json.getJSONArray(fieldKey);
            listener.onPeerData(remoteId, field);


        } else if(evt.equals(REQUEST_EVENT)) {
            boolean urgent = json.getBooleanValue(urgentKey);
            String segId = json.getString(segIdKey);
            long sn = json.getLongValue(snKey);
            // While a segment we sent awaits its ack, new requests wait. Urgent ones go to the tail
            // (polled first), others to the head.
            if (pieceAckPending) {
                Logger.d("rcvdReqQueue push %d", sn);
                if (urgent) {
                    requestQueue.addLast(sn);
                } else {
                    requestQueue.addFirst(sn);
                }
            } else {
                // 没有下载请求就直接添加进来开始下载
                if (pieceCallback != null) {
                    pieceCallback.onPieceRequest(remoteId, segId, sn, urgent);
                }
            }


        } else if(evt.equals(PIECE_NOT_FOUND_EVENT)) {
            Logger.d("Receive DC_PIECE_NOT_FOUND");
            String segId = json.getString(segIdKey);
            long sn = json.getLongValue(snKey);
            if (pieceCallback != null) {
                pieceCallback.onPieceNotFound(remoteId, segId, sn);
            }
            // A not-found answer fails the pending download at once instead of waiting for the
            // timer, and it clears downloading.
            if (downloader != null) {
                if (downloadTimer != null) {
                    downloadTimer.cancel();
                    downloadTimer = null;
                }
                downloader.onFailed(segId);
                downloader = null;
            }

            downloading = false;

        } else if(evt.equals(PIECE_EVENT)) {
            String segId = json.getString(segIdKey);
            long sn = json.getLongValue(snKey);
            int level = json.getIntValue(levelKey);
            int size = json.getIntValue(sizeKey);
            int attachments = json.getIntValue(attachmentsKey);
            // A negative size or count clears the chunk state and leaves currentSegId, currentSn
            // and currentSize as they were for the last piece.
            if (size < 0 || attachments < 0) {
                Logger.w("invalid piece size %d or attachments %d", size, attachments);
                pendingPieces = 0;
                pieceBuffers = new ArrayList<>();
                return;
            }
            // Starts a fresh chunk list, so chunks of a piece cut short by this header are
            // discarded. A count of 0 leaves no chunk expected, so any binary that follows is
            // dropped.
            pendingPieces = attachments;
            pieceBuffers = new ArrayList<>();

            currentSegId = segId;
            currentSn = sn;
            currentSize = size;


        } else if(evt.equals(PIECE_ACK_EVENT)) {
            Logger.d("Receive DC_PIECE_ACK");

            // The ack frees the link, so the queued request at the tail, if any, is replayed; the
            // queue holds no segId, so null is passed. An sn of 0 from pollNextSn means there is
            // nothing to replay.
            pieceAckPending = false;
            long sn = pollNextSn();
            if (sn > 0) {
                if (pieceCallback != null) {
                    pieceCallback.onPieceRequest(remoteId, null, sn, false);
                }
            }

            // The ack's own fields are then reported to the callback.
            String segId = json.getString(segIdKey);
            sn = json.getLongValue(snKey);
            long size = json.getLongValue(sizeKey);
            if (pieceCallback != null) {
                pieceCallback.onPieceAck(remoteId, segId, sn, size);
            }

        } else if(evt.equals(HAVE_EVENT)) {

            long sn = json.getLongValue(snKey);
            if (pieceCallback != null) {
                pieceCallback.onHave(remoteId, sn);
            }

        } else if(evt.equals(LOST_EVENT)) {
            long sn = json.getLongValue(snKey);
            if (pieceCallback != null) {
                pieceCallback.onLost(remoteId, sn);
            }
        } else if(evt.equals(CLOSE_EVENT)) {
            // CLOSE, CHOKE and UNCHOKE change no state here.
            Logger.d("Receive DC_CLOSE");
        } else if(evt.equals(CHOKE_EVENT)) {
            // ignored
        } else if(evt.equals(UNCHOKE_EVENT)) {
            // ignored
        } else { // Unrecognized signal!
            Logger.w("unknown dc event");
            Logger.d(json);
        }


    }


    /**
     * Keeps the downloader until onBinaryReceived completes it, or until PIECE_NOT_FOUND or the
     * timer below fails it, whichever comes first. The request is always marked urgent, so a busy
     * remote serves it before non-urgent ones.
     */
    @Override
    public void requestPiece(String segId, long sn, SegmentDownloader downloader) {
        this.downloader = downloader;

        downloading = true;

        JSONObject json = new JSONObject();
        json.put(eventKey, REQUEST_EVENT);
        json.put(snKey, sn);
        json.put(segIdKey, segId);
        json.put(urgentKey, true);
        sendJson(json);

        // Fails the segment if no piece completes within config.getDcDownloadTimeout()
        // milliseconds; the completing and not-found paths cancel this timer.
        downloadTimer = new Timer();
        downloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                downloadTimer = null;
                // Taken under the lock that onBinaryReceived and onEvent hold while they report, so
                // a piece that completes meanwhile is reported either done or failed, not both.
                SegmentDownloader downloader;
                synchronized (DataChannelPeer.this) {
                    downloader = DataChannelPeer.this.downloader;
                    DataChannelPeer.this.downloader = null;
                }
                if (downloader != null) {
                    Logger.w("datachannel timeout while downloading from %s", remoteId);
                    downloader.onFailed(segId);
                }
                downloading = false;
            }
        }, config.getDcDownloadTimeout());
    }

    @Override
    public boolean isReady() {
        // Ready only when the link is open, no request of ours is outstanding and the peer is not
        // paused.
        return (connected && !downloading && !paused);
    }

    @Override
    public void close() {
        // CLOSE goes out first, because sendJson sends only while the channel is still connected.
        JSONObject json = new JSONObject();
        json.put(eventKey, CLOSE_EVENT);
        sendJson(json);

        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
        connectTimer.cancel();
        // connected is cleared only when an open channel is closed here.
        if (dataChannel != null && dataChannel.isConnected()) {
            dataChannel.close();
            connected = false;
        }
    }

    @Override
    public void dispose() {
        connectTimer.cancel();
        Logger.i("datachannel disposed");
    }

    @Override
    public void sendRaw(JSONObject json) {
        dataChannel.signal(json);
    }

    /**
     * Replaces the whole set; e.g. [3, 4] after [1, 2] leaves only 3 and 4.
     */
    @Override
    public void setBitmap(JSONArray bitmap) {
        peerBitmap.clear();
        for (int i = 0; i < bitmap.size(); i++) {
            peerBitmap.add(bitmap.getLong(i));
        }
    }

    /**
     * With bitmapLimited, adding sn drops sn - 60, trimming entries 60 behind each new one; e.g.
     * adding 100 removes 40, while adding 50 removes nothing because -10 is not positive.
     */
    @Override
    public void addRemoteHave(Long sn) {
        if (sn != null) {
            peerBitmap.add(sn);
            if (bitmapLimited) {
                sn -= 60;
                if (sn > 0) {
                    peerBitmap.remove(sn);
                    Logger.d("datachannel bitmap remove " + sn);
                }
            }
        }
    }

    @Override
    public void removeRemoteHave(Long sn) {
        if (sn != null) {
            peerBitmap.remove(sn);
        }
    }

    @Override
    public boolean hasRemoteHave(Long sn) {
        return peerBitmap.contains(sn);
    }

    /**
     * The set is copied into a list to build the JSON array, so the order follows the HashSet's
     * iteration.
     */
    public void sendBitfield(HashSet<Long> bitfield) {
        JSONArray array = new JSONArray(new ArrayList<>(bitfield));
        JSONObject msg = new JSONObject();
        msg.put(eventKey, BITFIELD_EVENT);
        msg.put(fieldKey, array);
        sendJson(msg);
    }

    public void sendHave(long sn) {
        JSONObject msg = new JSONObject();
        msg.put(eventKey, HAVE_EVENT);
        msg.put(snKey, sn);
        sendJson(msg);
    }


    public void sendPieceNotFound(String segId, long sn) {
        JSONObject msg = new JSONObject();
        msg.put(eventKey, PIECE_NOT_FOUND_EVENT);
        msg.put(snKey, sn);
        // segId is left out of the message when it is null.
        if (segId != null) {
            msg.put(segIdKey, segId);
        }
        sendJson(msg);
    }


    /**
     * Sets pieceAckPending before sending, so remote requests queue until the ack for this segment
     * arrives. It sends the PIECE header and, only if that went out, the data cut into packet-size
     * chunks.
     */
    @Override
    public void sendSegment(Segment segment) {
        pieceAckPending = true;
        byte[] data = segment.getBuffer();
        int attachments;
        int totalSize = data.length;
        int packetSize = config.getPacketSize();
        // Ceiling division: 100000 bytes with a packet size of 64000 gives 2 attachments of 64000
        // and 36000 bytes, and exactly 128000 gives 2 with no short chunk.
        if (totalSize % packetSize == 0){
            attachments = totalSize / packetSize;
        } else {
            attachments = (totalSize / packetSize) + 1;
        }

        JSONObject msg = new JSONObject();
        msg.put(eventKey, PIECE_EVENT);
        msg.put(attachmentsKey, attachments);
        msg.put(segIdKey, segment.getSegId());
        msg.put(snKey, segment.getSN());
        msg.put(levelKey, segment.getLevel());
        msg.put(sizeKey, totalSize);

        if (sendJson(msg)) {
            ByteBuffer pieces = ByteBuffer.wrap(data);
            List<ByteBuffer> piecelist = new ArrayList<>(attachments);

            while (pieces.hasRemaining()) {
                byte[] buf;
                if (pieces.remaining() >= packetSize) {
                    buf = new byte[packetSize];
                    pieces.get(buf);
                } else {
                    buf = new byte[pieces.remaining()];
                    System.out.println("remain");
                    pieces.get(buf);
                }

                piecelist.add(ByteBuffer.wrap(buf));
            }
            for (int i = 0; i < piecelist.size(); i++) {
                ByteBuffer buffer = piecelist.get(i);
                // Each chunk is sent only while the channel is still connected; a failed send is
                // logged and the remaining chunks are still tried, so the receiver's count may not
                // be reached.
                if (dataChannel != null && dataChannel.isConnected()) {
                    boolean ret = dataChannel.sendBinary(buffer);
                    if (!ret) {
                        Logger.w("datachannel send buffer error!");
                    }
                }
            }

        }
    }

    /**
     * Marks the link busy like requestPiece, but it sends no segId and sets no downloader or
     * timer.
     */
    @Override
    public void sendRequest(long sn, boolean isUrgent) {
        downloading = true;
        JSONObject msg = new JSONObject();
        msg.put(eventKey, REQUEST_EVENT);
        msg.put(snKey, sn);
        msg.put(urgentKey, isUrgent);
        sendJson(msg);
    }

}
