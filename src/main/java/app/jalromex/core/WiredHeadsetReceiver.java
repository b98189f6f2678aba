package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.util.log.LogService;

/**
 * Hands the wired headset plug state (HEADSET_PLUG, extra "state": 1 plugged, 0 unplugged) to the
 * audio manager, which routes the audio again.
 */
public final class WiredHeadsetReceiver extends BroadcastReceiver {
    public final RtcAudioManager manager;

    public WiredHeadsetReceiver(RtcAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra("state", 0);
        int microphone = intent.getIntExtra("microphone", 0);
        LogService.debug("RTCAudioManager", "WiredHeadsetReceiver.onReceive: a=" + intent.getAction()
                + ", s=" + (state == 1 ? "plugged" : "unplugged")
                + ", m=" + (microphone == 1 ? "mic" : "no mic")
                + ", sb=" + isInitialStickyBroadcast());
        manager.wiredHeadsetPlugged = state == 1;
        manager.updateAudioDeviceState();
    }
}
