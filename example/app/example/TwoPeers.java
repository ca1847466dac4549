/*
 * Runs two peers in one process: the seeder loads each file argument as a segment, both sides
 * connect to the signaling server, and the downloader opens an active data channel to the seeder,
 * whose passive peer is only created when the first signal arrives. Once the channel opens the
 * seeder announces its sequence numbers, and the main thread requests each of them plus one number
 * the seeder lacks, one at a time. Callbacks hand results to the main thread through blocking
 * queues, and the field requested tells them which sequence number they are answering.
 */
package app.example;

import app.datachannel.DataChannelPeer;
import app.datachannel.PeerEventListener;
import app.datachannel.PeerEvents;
import app.signaler.SignalerClient;
import app.signaler.SignalerListener;
import app.util.HexUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentDownloader;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part: a seeder and a downloader trade segments through the signaling server.
 * Usage: TwoPeers ws://127.0.0.1:8080 FILE...
 */
public class TwoPeers {

    /** One peer's caller: carries its signals through its SignalerClient and serves its segments. */
    static class Side implements SignalerListener, PeerEventListener, PeerEvents, SegmentDownloader {
        /**
         * Serves as both the signaling id and the local peer id, so the other side must address
         * this exact string; main hardcodes "seeder" as the downloader's remote id.
         */
        final String id;
        final P2pConfig config;
        final SignalerClient signaler;
        /**
         * Keyed by sequence number; only the seeder fills it, and its keys become the bitfield
         * sent when the channel opens.
         */
        final Map<Long, Segment> segments = new HashMap<>();
        /**
         * Hands each received bitfield from the channel's callback thread to main, which waits on
         * it for at most 30 seconds.
         */
        final BlockingQueue<JSONArray> bitfields = new LinkedBlockingQueue<>();
        /**
         * Receives one line per request from onDownloaded or onFailed; main takes one after each
         * request, so only one request is ever outstanding.
         */
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        /**
         * Written by main on the downloader and by the signaling callback on the seeder, and read
         * from other threads, hence volatile.
         */
        volatile DataChannelPeer peer;
        /**
         * Set by main just before each requestPiece so the download callbacks can label their
         * result with the sequence number.
         */
        long requested;

        Side(String id, P2pConfig config) throws URISyntaxException {
            this.id = id;
            this.config = config;
            // Routes incoming signaling messages to onMessage below.
            signaler = new SignalerClient(id, config);
            signaler.setListener(this);
        }

        /**
         * isActive is true only on the side that starts the connection; this Side becomes both the
         * connection listener and the segment callback of the new peer.
         */
        DataChannelPeer newPeer(String remoteId, boolean isActive) {
            DataChannelPeer p = new DataChannelPeer(id, remoteId, isActive, config, this, false);
            p.setPieceCallback(this);
            return p;
        }

        public void onOpen() { }
        public void onClose() { }

        /**
         * Messages arrive in the server's relayed shape {from, data}; from is read only the first
         * time, to pick the remote id of the passive peer.
         */
        public void onMessage(JSONObject message) {
            if (peer == null) {
                // The first signal from an unknown peer: answer it with a passive peer.
                peer = newPeer(message.getString("from"), false);
            }
            // Every signal, including the one that created the peer, goes on to the peer.
            peer.sendRaw(message.getJSONObject("data"));
        }

        /**
         * Wraps the signal as {to, data}; the server rewrites it to {from, data} for the other
         * client, whose onMessage unwraps data again.
         */
        public void sendSignal(String remoteId, JSONObject signal) {
            JSONObject message = new JSONObject();
            message.put("to", remoteId);
            message.put("data", signal);
            signaler.send(message.toJSONString());
        }

        public void onDataChannelOpen(String remoteId) {
            // Only the seeder holds segments, so only it announces; if it was given no files
            // nothing is sent and main gives up after its 30-second wait.
            if (!segments.isEmpty()) {
                peer.sendBitfield(new HashSet<>(segments.keySet()));
            }
        }

        public void onDataChannelClose(String remoteId) { }
        public void onDataChannelFailed(String remoteId) { System.out.println("channel to " + remoteId + " failed"); }

        /**
         * setBitmap records which sequence numbers the remote holds, then the queue wakes main.
         */
        public void onPeerData(String remoteId, JSONArray field) {
            peer.setBitmap(field);
            bitfields.add(field);
        }

        /**
         * Looks the segment up by sequence number alone; an unknown one is answered with
         * not-found, which ends the requester's download in onFailed.
         */
        public void onPieceRequest(String remoteId, String segId, long sn, boolean urgent) {
            Segment segment = segments.get(sn);
            if (segment != null) {
                peer.sendSegment(segment);
            } else {
                peer.sendPieceNotFound(segId, sn);
            }
        }

        public void onPieceData(String remoteId, String segId, ByteBuffer data) { }
        public void onPieceNotFound(String remoteId, String segId, long sn) { }
        public void onPieceAck(String remoteId, String segId, long sn, long size) { }
        public void onHave(String remoteId, long sn) { }
        public void onLost(String remoteId, long sn) { }

        /**
         * The result line carries the length, the reported content type and the SHA-1 hex digest,
         * so files can be compared with their sources.
         */
        public void onDownloaded(byte[] data, String contentType) {
            try {
                String sha1 = HexUtil.toHex(MessageDigest.getInstance("SHA-1").digest(data));
                results.add(String.format("sn %d: %d bytes, %s, sha1 %s", requested, data.length, contentType, sha1));
            } catch (Exception e) {
                results.add("sn " + requested + ": " + e);
            }
        }

        public void onFailed(String segId) {
            results.add(String.format("sn %d (%s): failed", requested, segId));
        }
    }

    /**
     * args[0] is the signaling address; every further argument is a file to seed.
     */
    public static void main(String[] args) throws Exception {
        // Sends every Logger message to standard error, leaving standard output to the result
        // lines.
        Logger.addLogAdapter(new LogAdapter() {
            public boolean isLoggable(int priority, String tag) { return true; }
            public void log(int priority, String tag, String message) { System.err.println(message); }
        });
        // A 10000 ms download timeout and 64000 bytes of segment data per binary frame.
        P2pConfig config = new P2pConfig(args[0], 10000, 64000);
        Side seeder = new Side("seeder", config);
        // File i gets sequence number i, id "seg-i" and level 0; with two files the seeder holds 1
        // and 2.
        for (int i = 1; i < args.length; i++) {
            seeder.segments.put((long) i, new Segment("seg-" + i, i, 0, Files.readAllBytes(Paths.get(args[i]))));
        }
        Side downloader = new Side("downloader", config);
        // Both clients connect before any peer exists, because the server drops a message whose
        // recipient id is not connected yet.
        seeder.signaler.connectBlocking();
        downloader.signaler.connectBlocking();
        // Creating the active peer starts the offer; its signals reach the seeder's onMessage,
        // which builds the answering side.
        downloader.peer = downloader.newPeer("seeder", true);

        JSONArray field = downloader.bitfields.poll(30, TimeUnit.SECONDS);
        if (field == null) {
            System.out.println("no bitfield from the seeder");
            System.exit(1);
        }
        // Sorted so requests go in ascending order whatever order the bitfield came in.
        List<Long> sns = field.toJavaList(Long.class);
        Collections.sort(sns);
        // Bitfield [1, 2] gives requests 1, 2 and 3, the last ending in not-found; an empty list
        // gives just 1.
        sns.add(sns.isEmpty() ? 1 : sns.get(sns.size() - 1) + 1);  // one sn the seeder lacks
        for (long sn : sns) {
            // One request at a time: the peer is ready again once it has finished the last one.
            while (!downloader.peer.isReady()) {
                // Polls every 10 ms rather than waiting on a signal from the peer.
                Thread.sleep(10);
            }
            // Must be set before the request, since the callbacks may run on another thread as
            // soon as it is sent.
            downloader.requested = sn;
            downloader.peer.requestPiece("seg-" + sn, sn, downloader);
            // Blocks until onDownloaded or onFailed queues a line for this request.
            System.out.println(downloader.results.take());
        }
        downloader.peer.close();
        // The seeder's peer exists here because the bitfield it sent could only come over the
        // channel created on the first signal.
        seeder.peer.close();
        downloader.signaler.closeBlocking();
        seeder.signaler.closeBlocking();
        // Exits explicitly once both peers and clients are closed.
        System.exit(0);
    }
}
