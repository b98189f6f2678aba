/*
 * Reacts to headset connection and SCO audio broadcasts by updating the shared
 * BluetoothDeviceManager. It reads and writes the manager's state and retryCount, cancels its
 * pending timeoutRunnable on its handler, and calls stopSco or updateAudioDevice so the manager
 * re-evaluates the audio route. Nothing is done while the manager's state is 1.
 */
package app.jalromex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalromex.util.log.LogService;

public final class BluetoothHeadsetReceiver extends BroadcastReceiver {
    public final BluetoothDeviceManager manager;

    public BluetoothHeadsetReceiver(BluetoothDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.manager.state != 1) {
            String action = intent.getAction();
            int state;
            if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing state extra defaults to 0, which takes the same path as an explicit 0:
                // SCO is stopped and the audio device refreshed. Values 1 and 3 change nothing.
                state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                LogService.debug("RTCBluetoothManager", "BluetoothHeadsetBroadcastReceiver.onReceive: a=ACTION_CONNECTION_STATE_CHANGED, s=" + BluetoothDeviceManager.scoStateName(state) + ", sb=" + this.isInitialStickyBroadcast() + ", BT state: " + BluetoothStateNames.stateName(this.manager.state));
                // On 2 the retry counter restarts at zero before the manager picks the audio
                // device.
                if (state == 2) {
                    this.manager.retryCount = 0;
                    this.manager.updateAudioDevice();
                } else if (state != 1 && state != 3) {
                    if (state == 0) {
                        this.manager.stopSco();
                        this.manager.updateAudioDevice();
                    }
                }
            } else if ("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(action)) {
                // A missing extra defaults to 10, so it is handled like an audio disconnect.
                state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 10);
                LogService.debug("RTCBluetoothManager", "BluetoothHeadsetBroadcastReceiver.onReceive: a=ACTION_AUDIO_STATE_CHANGED, s=" + BluetoothDeviceManager.scoStateName(state) + ", sb=" + this.isInitialStickyBroadcast() + ", BT state: " + BluetoothStateNames.stateName(this.manager.state));
                if (state == 12) {
                    LogService.debug("RTCBluetoothManager", "cancelTimer");
                    // Any audio-connected event cancels the pending timeout first, even when the
                    // state check below rejects it.
                    this.manager.handler.removeCallbacks(this.manager.timeoutRunnable);
                    // Only state 6 advances to 7; in any other state the event is logged as
                    // unexpected and the manager is left unchanged.
                    if (this.manager.state == 6) {
                        LogService.debug("RTCBluetoothManager", "+++ Bluetooth audio SCO is now connected");
                        this.manager.state = 7;
                        this.manager.retryCount = 0;
                        this.manager.updateAudioDevice();
                    } else {
                        LogService.warning("RTCBluetoothManager", "Unexpected state BluetoothHeadset.STATE_AUDIO_CONNECTED");
                    }
                } else if (state == 11) {
                    LogService.debug("RTCBluetoothManager", "+++ Bluetooth audio SCO is now connecting...");
                } else if (state == 10) {
                    // State becomes 5 before the sticky check, so even an initial sticky broadcast
                    // changes it; only the refresh and the final log are skipped.
                    this.manager.state = 5;
                    LogService.debug("RTCBluetoothManager", "+++ Bluetooth audio SCO is now disconnected");
                    if (isInitialStickyBroadcast()) {
                        LogService.debug("RTCBluetoothManager", "Ignore STATE_AUDIO_DISCONNECTED initial sticky broadcast.");
                        return;
                    }

                    this.manager.updateAudioDevice();
                }
            }

            LogService.debug("RTCBluetoothManager", "onReceive done: BT state=" + BluetoothStateNames.stateName(this.manager.state));
        }
    }
}
