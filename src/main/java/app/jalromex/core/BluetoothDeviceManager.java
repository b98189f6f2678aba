package app.jalromex.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import io.jalromex.util.log.LogService;

import java.util.List;

/**
 * Bluetooth headset audio for a call: the headset profile proxy, the connected device and the SCO
 * audio link, which is started with a timeout and a limited number of attempts.
 * States: 1 uninitialized, 2 error, 3 headset unavailable, 4 headset available, 5 SCO
 * disconnecting, 6 SCO connecting, 7 SCO connected.
 */
public final class BluetoothDeviceManager {
    private static final String TAG = "RTCBluetoothManager";
    private static final long SCO_TIMEOUT_MS = 4000L;
    private static final int MAX_SCO_ATTEMPTS = 2;

    public static BluetoothDeviceManager instance;

    public final Application context;
    public final RtcAudioManager rtcAudioManager;
    public final AudioManager audioManager;
    public final Handler handler;
    public final Runnable timeoutRunnable;
    public final BluetoothHeadsetReceiver headsetReceiver;
    public final BluetoothServiceListener serviceListener;

    public int state;
    public int retryCount;
    public BluetoothAdapter adapter;
    public BluetoothHeadset headset;
    public BluetoothDevice device;

    public BluetoothDeviceManager(Application context, RtcAudioManager rtcAudioManager) {
        LogService.debug(TAG, "constructor");
        this.context = context;
        this.rtcAudioManager = rtcAudioManager;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable = new BluetoothStartRunnable(this);
        this.headsetReceiver = new BluetoothHeadsetReceiver(this);
        this.serviceListener = new BluetoothServiceListener(this);
        this.state = 1;
    }

    /**
     * Opens the headset profile proxy and listens for headset and SCO changes. Without an adapter
     * or SCO support off call, the manager stays uninitialized.
     */
    public void start() {
        LogService.debug(TAG, "start");
        if (state != 1) {
            LogService.warning(TAG, "Invalid BT state: " + BluetoothStateNames.stateName(state));
            return;
        }
        headset = null;
        device = null;
        retryCount = 0;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            LogService.warning(TAG, "Device does not support Bluetooth");
            return;
        }
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            LogService.error(TAG, "Bluetooth SCO audio is not available off call");
            return;
        }
        try {
            if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
                LogService.error(TAG, "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                return;
            }
        } catch (SecurityException e) {
            LogService.error(TAG, "BluetoothAdapter.getProfileProxy(HEADSET) not permitted", e);
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        ReceiverUtils.registerReceiver(context, headsetReceiver, filter);
        state = 3;
        LogService.debug(TAG, "start done: BT state=" + BluetoothStateNames.stateName(state));
    }

    public void stop() {
        LogService.debug(TAG, "stop: BT state=" + BluetoothStateNames.stateName(state));
        if (adapter == null || state == 1) {
            return;
        }
        stopSco();
        try {
            ReceiverUtils.unregisterReceiver(context, headsetReceiver);
        } catch (Exception e) {
            LogService.error(TAG, "unregisterReceiver", e);
        }
        handler.removeCallbacks(timeoutRunnable);
        if (headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        adapter = null;
        device = null;
        state = 1;
        LogService.debug(TAG, "stop done: BT state=" + BluetoothStateNames.stateName(state));
    }

    /**
     * Looks up the connected headset: state 4 with a device, or 3 without.
     */
    public void updateDevices() {
        if (state == 1 || headset == null) {
            return;
        }
        LogService.debug(TAG, "updateDevice");
        List<BluetoothDevice> devices;
        try {
            devices = headset.getConnectedDevices();
        } catch (SecurityException e) {
            LogService.error(TAG, "getConnectedDevices not permitted", e);
            devices = null;
        }
        if (devices == null || devices.isEmpty()) {
            device = null;
            state = 3;
            LogService.debug(TAG, "No connected bluetooth headset");
        } else {
            device = devices.get(0);
            state = 4;
        }
        LogService.debug(TAG, "updateDevice done: BT state=" + BluetoothStateNames.stateName(state));
    }

    /**
     * With a headset available, starts the SCO audio link (state 6) and its timeout, and answers
     * whether the audio goes to the headset. After MAX_SCO_ATTEMPTS failed attempts it answers
     * false.
     */
    public boolean hasBluetoothDevice() {
        LogService.debug(TAG, "startSco: BT state=" + BluetoothStateNames.stateName(state) + ", attempts: " + retryCount);
        if (retryCount >= MAX_SCO_ATTEMPTS) {
            LogService.error(TAG, "BT SCO connection fails - no more attempts");
            return false;
        }
        if (state != 4 || device == null) {
            return false;
        }
        state = 6;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        retryCount++;
        handler.postDelayed(timeoutRunnable, SCO_TIMEOUT_MS);
        return true;
    }

    public void stopSco() {
        LogService.debug(TAG, "stopSco: BT state=" + BluetoothStateNames.stateName(state));
        if (state != 6 && state != 7) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        state = 5;
    }

    public void updateAudioDevice() {
        rtcAudioManager.updateAudioDeviceState();
    }

    /**
     * The SCO timeout: connected when the headset reports audio, otherwise SCO is stopped; the
     * route is then chosen again.
     */
    public static void startBluetooth(BluetoothDeviceManager manager) {
        LogService.debug(TAG, "bluetoothTimeout: BT state=" + BluetoothStateNames.stateName(manager.state) + ", attempts: " + manager.retryCount);
        if (manager.state == 1 || manager.headset == null || manager.state != 6) {
            return;
        }
        boolean connected = false;
        try {
            List<BluetoothDevice> devices = manager.headset.getConnectedDevices();
            if (!devices.isEmpty()) {
                manager.device = devices.get(0);
                connected = manager.headset.isAudioConnected(manager.device);
            }
        } catch (SecurityException e) {
            LogService.error(TAG, "bluetoothTimeout not permitted", e);
        }
        if (connected) {
            manager.state = 7;
            manager.retryCount = 0;
        } else {
            LogService.warning(TAG, "BT failed to connect after timeout");
            manager.stopSco();
        }
        manager.updateAudioDevice();
    }

    /**
     * Names of BluetoothHeadset connection and audio states.
     */
    public static String scoStateName(int state) {
        return switch (state) {
            case 0 -> "DISCONNECTED";
            case 1 -> "CONNECTING";
            case 2 -> "CONNECTED";
            case 3 -> "DISCONNECTING";
            case 10 -> "AUDIO_DISCONNECTED";
            case 11 -> "AUDIO_CONNECTING";
            case 12 -> "AUDIO_CONNECTED";
            default -> "INVALID";
        };
    }
}
