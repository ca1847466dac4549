/*
 * Tests DataChannelPeer in two ways: one test joins two peers over a real WebRTC channel, passing
 * their signals straight to each other without a signaling server, and the rest drive a single
 * peer by feeding it events and binary data by hand. Each Side records its callbacks as strings in
 * a queue, and expect reads past unrelated entries until the wanted one appears, failing after ten
 * seconds of silence. The timeout tests rely on the 1000 ms download timeout in the shared config.
 */
package app.datachannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.core.segment.Segment;
import com.cdnbye.core.segment.SegmentDownloader;
import com.cdnbye.sdk.P2pConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs in a network namespace with a veth pair (.ci/run): WebRTC gathers no candidate on loopback.
 */
public class DataChannelPeerTest {

    /**
     * The download timeout of 1000 ms sets the timing of the failure cases, and 64000 bytes per
     * frame splits the 150000-byte segment into several frames.
     */
    private static final P2pConfig CONFIG = new P2pConfig("ws://127.0.0.1:1", 1000, 64000);

    /** One peer's caller: records its events as strings and serves the segments it holds. */
    static class Side implements PeerEventListener, PeerEvents, SegmentDownloader {
        /**
         * A future, so signals sent before this side's peer exists wait in thenAccept and are
         * delivered once start completes it.
         */
        final CompletableFuture<DataChannelPeer> peer = new CompletableFuture<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Set on both sides before start, since sendSignal needs it as soon as the active peer
         * begins.
         */
        Side other;
        /**
         * The only segment this side serves, matched by sequence number.
         */
        Segment held;
        byte[] downloaded;

        Side start(String localId, String remoteId, boolean isActive, boolean bitmapLimited) {
            DataChannelPeer p = new DataChannelPeer(localId, remoteId, isActive, CONFIG, this, bitmapLimited);
            p.setPieceCallback(this);
            peer.complete(p);
            return this;
        }

        DataChannelPeer peer() {
            return peer.join();
        }

        /**
         * Events other than the wanted one are dropped; a null after ten seconds makes the
         * assertion fail with the expected event in its message.
         */
        void expect(String event) throws InterruptedException {
            String e;
            do {
                e = events.poll(10, TimeUnit.SECONDS);
            } while (e != null && !e.equals(event));
            assertEquals(event, e);
        }

        public void sendSignal(String remoteId, JSONObject signal) {
            // Delivers the signal directly to the other side's peer, standing in for the signaling
            // round trip.
            other.peer.thenAccept(p -> p.sendRaw(signal));
        }

        public void onDataChannelOpen(String remoteId) { events.add("open"); }
        public void onDataChannelClose(String remoteId) { events.add("close"); }
        public void onDataChannelFailed(String remoteId) { events.add("channel failed"); }
        /**
         * Copied into a HashSet so the recorded string does not depend on the order of the array.
         */
        public void onPeerData(String remoteId, JSONArray field) { events.add("bitfield " + new HashSet<>(field)); }

        public void onPieceRequest(String remoteId, String segId, long sn, boolean urgent) {
            events.add("request " + sn);
            // Served only when the request's sequence number matches held; anything else gets
            // not-found.
            if (held != null && held.getSN() == sn) {
                peer().sendSegment(held);
            } else {
                peer().sendPieceNotFound(segId, sn);
            }
        }

        public void onPieceData(String remoteId, String segId, ByteBuffer data) { }
        public void onPieceNotFound(String remoteId, String segId, long sn) { }
        public void onPieceAck(String remoteId, String segId, long sn, long size) { events.add("ack " + segId + " " + size); }
        public void onHave(String remoteId, long sn) { events.add("have " + sn); }
        public void onLost(String remoteId, long sn) { }

        public void onDownloaded(byte[] data, String contentType) {
            downloaded = data;
            events.add("downloaded " + contentType);
        }

        public void onFailed(String segId) { events.add("failed " + segId); }
    }

    @Test
    public void twoPeersTradeBitfieldAndSegment() throws Exception {
        Side seeder = new Side();
        Side downloader = new Side();
        seeder.other = downloader;
        downloader.other = seeder;
        // The passive side starts first; the downloader's offer and candidates then reach it
        // through its completed future.
        seeder.start("seeder", "downloader", false, false);
        downloader.start("downloader", "seeder", true, false);
        // Both ends must report open before anything is sent.
        seeder.expect("open");
        downloader.expect("open");

        // At 64000 bytes per frame this is three frames: 64000, 64000 and 22000 bytes.
        byte[] data = new byte[150000];
        // A fixed seed keeps the data the same on every run.
        new Random(1).nextBytes(data);
        seeder.held = new Segment("seg-1", 1, 0, data);
        // Sent by hand, because this Side does not announce anything when the channel opens.
        seeder.peer().sendBitfield(new HashSet<>(Arrays.asList(1L)));
        downloader.expect("bitfield [1]");

        downloader.peer().requestPiece("seg-1", 1, downloader);
        downloader.expect("downloaded " + Segment.getDefaultContentType());
        // The reassembled bytes must equal the original in content and length.
        assertArrayEquals(data, downloader.downloaded);
        // The seeder's acknowledgement carries the full segment size.
        seeder.expect("ack seg-1 150000");

        downloader.peer().requestPiece("seg-2", 2, downloader);
        // The seeder holds no segment 2, so its not-found reply ends the download in onFailed.
        downloader.expect("failed seg-2");

        downloader.peer().close();
        // Closing one end must be reported as a close on the other.
        seeder.expect("close");
    }

    /**
     * Builds an event with the event, seg_id and sn fields that the peer's onEvent reads.
     */
    private static JSONObject event(String event, String segId, long sn) {
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("seg_id", segId);
        json.put("sn", sn);
        return json;
    }

    /**
     * A PIECE header announcing size bytes that follow in one binary attachment.
     */
    private static JSONObject piece(String segId, int size) {
        JSONObject json = event("PIECE", segId, 0);
        json.put("size", size);
        json.put("attachments", 1);
        return json;
    }

    @Test
    public void downloadFailsOnSizeMismatchAndTimeoutForTheRequestedSegment() throws Exception {
        // Passive and with no remote, so no offer is made and every event is injected by hand.
        Side side = new Side().start("a", "b", false, false);
        DataChannelPeer peer = side.peer();

        peer.requestPiece("s1", 1, side);
        // The header announces 3 bytes and exactly 3 follow, so the download completes.
        peer.onEvent(piece("s1", 3));
        peer.onBinaryReceived(ByteBuffer.wrap(new byte[]{1, 2, 3}));
        side.expect("downloaded " + Segment.getDefaultContentType());

        peer.requestPiece("s2", 2, side);
        // Only 5 of the 10 announced bytes arrive, which must end in failure.
        peer.onEvent(piece("s2", 10));
        peer.onBinaryReceived(ByteBuffer.wrap(new byte[5]));
        side.expect("failed s2");

        // No reply at all, so only the 1000 ms timeout can end this request.
        peer.requestPiece("s3", 3, side);
        side.expect("failed s3");

        // PIECE_NOT_FOUND ends the download, so its timeout must not fail the next one early.
        peer.requestPiece("s4", 4, side);
        peer.onEvent(event("PIECE_NOT_FOUND", "s4", 4));
        side.expect("failed s4");
        // With s4 requested at t=0, a leftover timer would fire near t=1000; s5 is requested near
        // t=500, the poll covers until about t=1200 and must stay empty, and s5's own timeout
        // fails it near t=1500.
        Thread.sleep(500);
        peer.requestPiece("s5", 5, side);
        assertNull(side.events.poll(700, TimeUnit.MILLISECONDS));
        side.expect("failed s5");
        peer.dispose();
    }

    @Test
    public void requestsWaitForTheAckOfTheSegmentSent() throws Exception {
        Side side = new Side().start("a", "b", false, false);
        DataChannelPeer peer = side.peer();
        // Sending a segment leaves the peer waiting for its acknowledgement.
        peer.sendSegment(new Segment("s1", 1, 0, new byte[1]));
        peer.onEvent(event("REQUEST", "s2", 2));
        // The REQUEST received meanwhile must not reach onPieceRequest yet.
        assertTrue(side.events.isEmpty());

        JSONObject ack = event("PIECE_ACK", "s1", 1);
        ack.put("size", 1);
        peer.onEvent(ack);
        // After PIECE_ACK the held request is delivered first, then the acknowledgement itself.
        assertEquals("request 2", side.events.poll());
        assertEquals("ack s1 1", side.events.poll());
        peer.dispose();
    }

    @Test
    public void limitedBitmapKeepsAWindowAndHaveIsReported() throws Exception {
        // The last argument turns on the limited bitmap.
        Side side = new Side().start("a", "b", false, true);
        DataChannelPeer peer = side.peer();
        peer.setBitmap(new JSONArray(Arrays.asList(40L, 41L)));
        peer.addRemoteHave(100L);
        // After the bitfield 40, 41 and the added 100, sequence number 40 must be gone while 41
        // and 100 remain.
        assertFalse(peer.hasRemoteHave(40L));
        assertTrue(peer.hasRemoteHave(41L));
        assertTrue(peer.hasRemoteHave(100L));

        JSONObject have = new JSONObject();
        have.put("event", "HAVE");
        have.put("sn", 7);
        // A HAVE event must reach onHave with its sequence number.
        peer.onEvent(have);
        side.expect("have 7");
        peer.dispose();
    }
}
