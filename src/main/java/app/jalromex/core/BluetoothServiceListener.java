/*
 * Tracks the headset profile proxy for BluetoothDeviceManager. When the proxy connects it is
 * stored and the audio device is re-evaluated; when it disconnects, SCO is stopped, the headset
 * and device are cleared and state is set to 3. Both callbacks handle only profile 1 and do
 * nothing while the manager's state is 1.
 */
package app.jalromex.core;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import io.jalromex.util.log.LogService;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
    public final BluetoothDeviceManager manager;

    public BluetoothServiceListener(BluetoothDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == 1) {
            if (this.manager.state == 1) {
                return;
            }

            LogService.debug("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected: BT state=" + BluetoothStateNames.stateName(this.manager.state));
            // The proxy is stored before the refresh, so updateAudioDevice runs with the new
            // headset already set.
            this.manager.headset = (BluetoothHeadset)proxy;
            this.manager.updateAudioDevice();
            LogService.debug("RTCBluetoothManager", "onServiceConnected done: BT state=" + BluetoothStateNames.stateName(this.manager.state));
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        if (profile == 1) {
            if (this.manager.state == 1) {
                return;
            }
            LogService.debug("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected: BT state=" + BluetoothStateNames.stateName(this.manager.state));
            // stopSco runs while headset and device are still set; they are cleared afterwards,
            // and state is fixed at 3 before the refresh.
            this.manager.stopSco();
            this.manager.headset = null;
            this.manager.device = null;
            this.manager.state = 3;
            this.manager.updateAudioDevice();
            LogService.debug("RTCBluetoothManager", "onServiceDisconnected done: BT state=" + BluetoothStateNames.stateName(this.manager.state));
        }
    }
}
