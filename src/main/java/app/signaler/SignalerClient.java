/*
 * WebSocket client for the signaling server. It parses each text message as JSON for its listener
 * and sends a ping every 60 seconds while open. After an abnormal close it schedules a
 * ReconnectTask with a growing delay, and close() cancels both timers before closing the socket.
 */
package app.signaler;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SignalerClient extends WebSocketClient {

    /**
     * Delay in seconds before the next reconnect attempt. It doubles after each abnormal close and
     * starts again from 0 once a connection opens.
     */
    private int reconnectDelay;        // 重连间隔
    private SignalerListener listener;

    public SignalerClient(String id, P2pConfig config) throws URISyntaxException {
        // The id is appended as a query parameter to the configured signaler address.
        super(new URI(String.format(config.getWsSignalerAddr() + "?id=%s", id)), new Draft_6455());
        Logger.d("请求的websocket地址：%s", super.getURI());
    }

    private Timer pingTimer;
    /**
     * Package-visible so ReconnectTask can clear it once it has run.
     */
    Timer reconnectTimer;

    void stopPingTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
    }

    public void setListener(SignalerListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        stopPingTimer();

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        super.close();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Logger.i("signaler websocket connection opened");
        reconnectDelay = 0;
        if (listener != null) {
            listener.onOpen();
        }
        pingTimer = new Timer();
        // The first ping goes out after 60 seconds and then every 60; PingTask stops this timer
        // once the socket is no longer open.
        pingTimer.scheduleAtFixedRate(new PingTask(this), 60000, 60000);
    }

    @Override
    public void onMessage(String message) {
        Logger.i("signaler onMessage");
        Logger.i(message);

        JSONObject obj = JSONObject.parseObject(message);

        if (listener != null) {
            listener.onMessage(obj);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        stopPingTimer();
        Logger.w("signaler connection closed, code:%d, reason:%s", code, reason);
        if (listener != null) {
            listener.onClose();
        }
        // Normal closes do not reconnect. Delays run 0, 2, 4, 8 and so on up to 64 seconds; after
        // the 64-second attempt the delay becomes 128, and a further abnormal close schedules
        // nothing until an open resets it.
        if (code != CloseFrame.NORMAL && reconnectDelay <= 64) {
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new ReconnectTask(this), (reconnectDelay * 1000));
            if (reconnectDelay == 0) {
                reconnectDelay = 2;
            } else {
                reconnectDelay *= 2;
            }
        }
    }

    @Override
    public void onError(Exception ex) {
        // Only the ping timer is stopped here; reconnecting is left to onClose.
        stopPingTimer();
        Logger.e("signaler connection failed, reason: " + ex.getMessage());
    }
}
