package app.signaler;

import com.orhanobut.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot task scheduled by SignalerClient.onClose with the backoff delay.
 */
class ReconnectTask extends TimerTask {

    final SignalerClient signaler;
    ReconnectTask(SignalerClient signaler) {
        super();
        this.signaler = signaler;
    }

    @Override
    public void run() {
        Logger.d("-------get peers--------");
        Timer timer = signaler.reconnectTimer;
        // Reconnects only if the socket is still closed when the delay expires. With no delay this
        // can run before onClose has returned, while the socket is still closing.
        if (signaler.isClosed() || signaler.isClosing()) {
            signaler.reconnect();
        }
        Logger.d("signaler reconnect");
        // Cleared so the client no longer holds a timer for a task that has already run, unless a
        // failed attempt has already scheduled the next one, which close() must still cancel.
        if (signaler.reconnectTimer == timer) {
            signaler.reconnectTimer = null;
        }
    }
}
