/*
 * Timer task that sends the current wall-clock time as t0 in a client_time_sync socket event on
 * each run. It cancels the whole timer once the socket is missing or disconnected, or after ten
 * sends. The count lives in an array shared with whoever created the task.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class TimeSyncTask extends TimerTask {
    public final Timer timer;
    /**
     * One-element array, so the count survives across runs and can be seen by the creator.
     */
    public final int[] syncCount;
    public final SocketMessenger messenger;

    public TimeSyncTask(SocketMessenger messenger, int[] syncCount, Timer timer) {
        this.messenger = messenger;
        this.syncCount = syncCount;
        this.timer = timer;
    }

    @Override
    public void run() {
        // The post-increment compares the old value, so counts 0 to 9 send and the eleventh run
        // cancels.
        if (messenger.socket == null || !messenger.socket.connected() || (syncCount[0]++) >= 10) {
            // Timer.cancel stops the whole timer, including any other tasks scheduled on it.
            timer.cancel();
        } else {
            try {
                long t0 = System.currentTimeMillis();
                JSONObject data = new JSONObject();
                data.put("t0", t0);
                messenger.socket.emit("client_time_sync", data);
            } catch (Exception e) {
                LogService.error("SocketMessenger", "initTimeSync error", e);
            }
        }
    }
}
