/*
 * Manages audio routing for WebRTC calls through the system AudioManager, a shared Bluetooth
 * device manager and a wired-headset receiver. updateAudioDeviceState picks the output device from
 * the headset flag and the Bluetooth state. setAudioDeviceInternal applies the choice to the mode
 * and the speakerphone. stop() disposes the WebRTC audio source and track, then reapplies the
 * stored speakerphone, mute and mode values. It also clears the singleton, so the next getInstance
 * builds a fresh manager.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import io.jalromex.util.log.LogService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;

public final class RtcAudioManager {

    // 1 = uninitialized, 2 = preinitialized, 3 = running
    public int state;

    /**
     * When true, updateAudioDeviceState routes to the wired headset regardless of Bluetooth.
     */
    public boolean wiredHeadsetPlugged;

    public boolean speakerphoneOn;

    public boolean microphoneMuted;

    /**
     * Mode that stop() writes back to the AudioManager.
     */
    public int savedAudioMode;

    public Application application;

    public AudioManager audioManager;

    public BluetoothDeviceManager bluetoothManager;

    public WiredHeadsetReceiver audioDeviceReceiver;

    /**
     * Set by getInstance and cleared only by a stop() that reaches the running-state branch.
     */
    public static RtcAudioManager instance;

    public AudioSource audioSource;

    public AudioTrack audioTrack;

    public RtcAudioManager(Application application) {
        LogService.debug("RTCAudioManager", "constructor");

        if (state == 3) {
            return;
        }
        this.application = application;
        state = 1;
        audioManager = ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE));

        LogService.debug("RTCBluetoothManager", "RTCBluetoothManager.getInstance");
        // The Bluetooth manager is created once and reused, including by managers built after a
        // stop().
        if(BluetoothDeviceManager.instance == null) BluetoothDeviceManager.instance = new BluetoothDeviceManager((Application)application.getApplicationContext(), this);
        bluetoothManager = BluetoothDeviceManager.instance;

        audioDeviceReceiver = new WiredHeadsetReceiver(this);
    }

    /**
     * Lazily creates the singleton from the application context, without locking.
     */
    public static RtcAudioManager getInstance(Context context) {
        LogService.debug("RTCAudioManager", "RTCAudioManager.getInstance");
        if (instance == null) instance = new RtcAudioManager((Application)context.getApplicationContext());
        return instance;
    }

    /**
     * The reference is cleared in finally, so later calls do nothing even if dispose threw.
     */
    public void disposeAudioTrack() {
        LogService.debug("RTCAudioManager", "disposeAudioTrack");
        if (audioTrack != null) {
            try {
                audioTrack.dispose();
            } catch (Exception ex) {
                LogService.error("RTCAudioManager", "disposeAudioTrack error: ", ex);
            } finally {
                audioTrack = null;
            }
        }
    }

    /**
     * The audio source and track are disposed in every state. When the state is not 3, the method
     * logs the state name and returns, and the rest is skipped. For example, state 1 logs
     * "...UNINITIALIZED". Exceptions are logged and swallowed.
     */
    public void stop() {
        try {
            LogService.debug("RTCAudioManager", "stop");
            disposeAudioSource();
            disposeAudioTrack();

            if (state != 3) {
                String msg = "Trying to stop AudioManager in incorrect state: ";
                switch (state) {
                    case 1:
                        msg += "UNINITIALIZED";
                        break;
                    case 2:
                        msg += "PREINITIALIZED";
                        break;
                    case 3:
                        msg += "RUNNING";
                        break;
                    default:
                        msg += "null";
                        break;
                }
                LogService.warning("RTCAudioManager", msg);
                return;
            }
            // The state is reset before the calls below. A failure in them still leaves the
            // manager at 1.
            state = 1;
            ReceiverUtils.unregisterReceiver(application, audioDeviceReceiver);

            bluetoothManager.stop();
            setSpeakerphoneOn(speakerphoneOn);
            setMicrophoneMute(microphoneMuted);
            audioManager.setMode(savedAudioMode);

            instance = null;

            LogService.debug("RTCAudioManager", "AudioManager stopped");
        } catch(Exception e) {
            LogService.error("RTCAudioManager", "stop error: ", e);
        }
    }

    public void updateAudioDeviceState() {
        LogService.debug("RTCAudioManager", "updateAudioDeviceState");
        // A plugged wired headset wins: the Bluetooth manager is started and output goes to device
        // 2.
        if (wiredHeadsetPlugged) {
            bluetoothManager.start();
            setAudioDeviceInternal(2);
        } else {
            // Bluetooth states 3, 4 and 5 refresh the device list before the choice below. State 4
            // selects device 4 if a device exists, otherwise device 1. States 3 and 1 select
            // device 1, and any other state leaves routing unchanged.
            if (bluetoothManager.state == 4 || bluetoothManager.state == 3 || bluetoothManager.state == 5) {
                bluetoothManager.updateDevices();
            }
            if (bluetoothManager.state == 4) {
                if (bluetoothManager.hasBluetoothDevice()) {
                    setAudioDeviceInternal(4);
                } else {
                    setAudioDeviceInternal(1);
                }
            } else if (bluetoothManager.state == 3 || bluetoothManager.state == 1) {
                setAudioDeviceInternal(1);
            }
        }
    }

    public void disposeAudioSource() {
        LogService.debug("RTCAudioManager", "disposeAudioSource");
        if (audioSource != null) {
            try {
                audioSource.dispose();
            } catch (Exception ex) {
                LogService.error("RTCAudioManager", "disposeAudioSource error: ", ex);
            } finally {
                audioSource = null;
            }
        }
    }

    // device: 1 speaker phone, 2 wired headset, 3 earpiece, 4 bluetooth, 5 none
    public void setAudioDeviceInternal(int device) {
        // Used only for the log line below.
        String deviceDescription = null;
        switch (device) {
            case 1:
                deviceDescription = "SPEAKER_PHONE";
                break;
            case 2:
                deviceDescription = "WIRED_HEADSET";
                break;
            case 3:
                deviceDescription = "EARPIECE";
                break;
            case 4:
                deviceDescription = "BLUETOOTH";
                break;
            case 5:
                deviceDescription = "NONE";
                break;
            default:
                deviceDescription = "null";
        }
        LogService.debug("RTCAudioManager","setAudioDeviceInternal(device="+ deviceDescription +")");

        // Routing depends on the mapped ordinal, not on the raw code. Ordinal 0 turns the
        // speakerphone on, and ordinals 1 to 3 turn it off, both in communication mode. Anything
        // else is logged through android.util.Log.
        switch (AudioDeviceMapper.ordinalOf(device)) {
            case 0:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setSpeakerphoneOn(true);
                break;
            case 1:
            case 2:
            case 3:
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                setSpeakerphoneOn(false);
                break;
            default:
                Log.e("RTCAudioManager", "Invalid audio device selection");
        }
    }

    /**
     * The system setter is called only when the value differs from the current state.
     */
    void setSpeakerphoneOn(boolean on) {
        LogService.debug("RTCAudioManager", "setSpeakerphoneOn(value="+on+")");
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) return;
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * The system setter is called only when the mute state differs.
     */
    void setMicrophoneMute(boolean mute) {

        boolean wasMuted = audioManager.isMicrophoneMute();
        if(wasMuted == mute) return;
        audioManager.setMicrophoneMute(mute);
    }
}
