// Stand-in for the signaling server, for the tests and the example; not the real server.
package stub;

import com.alibaba.fastjson.JSONObject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Each client connects with its id as the "id" query parameter. A message {"to": id, "data": ...} is
 * relayed to that client as {"from": sender id, "data": ...}. Pings are answered by Java-WebSocket.
 * Start: java stub.SignalingServer PORT (listens on 127.0.0.1).
 */
public class SignalingServer extends WebSocketServer {

    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();

    public SignalingServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        new SignalingServer(Integer.parseInt(args[0])).start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                conn.setAttachment(pair.substring(3));
                clients.put(pair.substring(3), conn);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (conn.getAttachment() != null) {
            clients.remove(conn.<String>getAttachment(), conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JSONObject json = JSONObject.parseObject(message);
        WebSocket to = clients.get(json.getString("to"));
        if (to != null) {
            json.remove("to");
            json.put("from", conn.getAttachment());
            to.send(json.toJSONString());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("signaling server error: " + ex);
    }

    @Override
    public void onStart() {
        System.err.println("signaling server listening on " + getAddress());
    }
}
