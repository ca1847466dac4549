/*
 * Fires on the ping timer: pings through the signaler while its socket is open, and otherwise
 * cancels that timer so the pings stop.
 */
package app.signaler;

import com.orhanobut.logger.Logger;

import java.util.TimerTask;

class PingTask extends TimerTask {

    final SignalerClient signaler;
    PingTask(SignalerClient signaler) {
        this.signaler = signaler;
    }

    @Override
    public void run() {
        Logger.d("-------send ping--------");
        if (signaler.isOpen()) {
            signaler.sendPing();
        } else {
            signaler.stopPingTimer();
        }
    }
}
