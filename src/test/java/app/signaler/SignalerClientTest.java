/*
 * Tests SignalerClient against a SignalingServer started on a free local port for each test:
 * relaying between two ids, pinging through PingTask, and reconnecting after an abnormal close but
 * not after a deliberate one. The server override records the id of each connection that pings, so
 * the ping test can tell which client sent it. startServer can run again on the same port, which
 * the reconnect test uses to bring the server back.
 */
package app.signaler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.SignalingServer;

public class SignalerClientTest {

    /**
     * Filled from the server's thread with the id of each pinging connection.
     */
    private final BlockingQueue<String> pings = new LinkedBlockingQueue<>();
    private int port;
    private SignalingServer server;

    /** Records the listener's calls as strings. */
    static class Events extends LinkedBlockingQueue<String> implements SignalerListener {
        public void onOpen() { add("open"); }
        public void onMessage(JSONObject object) { add("message " + object.toJSONString()); }
        public void onClose() { add("close"); }

        /** Waits for the event, passing over others. */
        void expect(String event) throws InterruptedException {
            String e;
            do {
                e = poll(10, TimeUnit.SECONDS);
            } while (e != null && !e.equals(event));
            assertEquals(event, e);
        }
    }

    /**
     * Waits for onStart so no test connects before the server listens.
     */
    private void startServer() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        server = new SignalingServer(port) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                // The attachment is the id the client gave in its query; calling super keeps the
                // library's pong reply.
                pings.add(conn.getAttachment());
                super.onWebsocketPing(conn, f);
            }
        };
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    private SignalerClient connect(String id, Events events) throws Exception {
        SignalerClient client = new SignalerClient(id, new P2pConfig("ws://127.0.0.1:" + port, 1000, 64000));
        client.setListener(events);
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        events.expect("open");
        return client;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; the socket is closed again so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void connectsWithIdAndHandsMessagesOnAsJson() throws Exception {
        Events a = new Events();
        Events b = new Events();
        SignalerClient clientA = connect("a", a);
        SignalerClient clientB = connect("b", b);
        clientA.send("{\"to\":\"b\",\"data\":{\"x\":1}}");
        // The server has removed "to" and added "from" with the sender's id.
        b.expect("message {\"data\":{\"x\":1},\"from\":\"a\"}");
        clientA.close();
        clientB.close();
    }

    @Test
    public void pingTaskPingsWhileOpenAndStopsTheTimerAfterClose() throws Exception {
        Events events = new Events();
        SignalerClient client = connect("a", events);
        // Run directly instead of from a timer, so the ping can be observed at once.
        new PingTask(client).run();
        assertEquals("a", pings.poll(10, TimeUnit.SECONDS));

        client.close();
        events.expect("close");
        // Once the client is closed, running the task must send no ping within 500 ms.
        new PingTask(client).run();
        assertNull(pings.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void reconnectsAfterAbnormalCloseButNotAfterClose() throws Exception {
        Events events = new Events();
        SignalerClient client = connect("a", events);
        // Stopping the server closes the connection abnormally, so the client must reconnect once
        // it returns on the same port.
        server.stop();
        events.expect("close");
        startServer();
        events.expect("open");

        // The backoff starts again once the connection has opened, so the next drop reconnects at once.
        server.getConnections().forEach(conn -> conn.close(CloseFrame.GOING_AWAY));
        events.expect("close");
        // The reconnect must come within 1500 ms after the second drop.
        assertEquals("open", events.poll(1500, TimeUnit.MILLISECONDS));

        // closeBlocking calls close() and returns once onClose has run.
        client.closeBlocking();
        // A deliberate close leaves no reconnect timer behind.
        assertNull(client.reconnectTimer);
    }
}
