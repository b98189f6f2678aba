/*
 * Receives peer connection events for one RtcSession and logs each one with its session key. ICE
 * candidates, gathering changes, failures and remote tracks are passed to the session callbacks.
 * On connecting, the state is recorded, the stats timer is restarted and camera capture is started
 * if it is idle. A failure is recorded and reported. Each added track posts a start of the shared
 * audio manager to the main thread.
 */
package app.jalromex.core;

import android.content.IntentFilter;
import android.os.Handler;

import io.jalromex.util.log.LogService;

import java.util.Arrays;
import java.util.Timer;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public final class PeerObserver implements PeerConnection.Observer {
    public final RtcSession session;

    public PeerObserver(RtcSession session) {
        this.session = session;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        LogService.info("PCObserver", "onSignalingChange: " + signalingState.name() + " sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        LogService.info("PCObserver", "onIceConnectionChange: " + iceConnectionState.name() + " sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        LogService.info("PCObserver", "onIceConnectionReceivingChange: " + b + " sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        LogService.info("PCObserver", "onIceGatheringState: " + iceGatheringState.name() + " sessionKey: " + this.session.sessionKey);
        this.session.callbacks.onIceGatheringChanged(this.session.sessionKey, iceGatheringState);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState pcState) {
        LogService.info("PCObserver", "onConnectionChange: " + pcState + " sessionKey: " + this.session.sessionKey);
        if (PeerConnection.PeerConnectionState.CONNECTED.equals(pcState)) {
            // 2: connected
            this.session.connectionState = 2;
            // An earlier timer is cancelled first so that a reconnect does not leave two stats
            // tasks running.
            if (this.session.statsTimer != null) {
                this.session.statsTimer.cancel();
            }
            // Only non-SFU architectures collect stats: RtcStatsTask first runs 10 seconds after
            // connecting, then every 30 seconds.
            if (this.session.peerConnection != null && !RoomTopology.SFU.equals(this.session.config.callArchitecture)) {
                this.session.statsTimer = new Timer();
                this.session.statsTimer.schedule(new RtcStatsTask(this.session), 10000L, 30000L);
            }
            this.session.callbacks.getClass();
            // Starts RtcCameraManager's capturer when it holds a video track, otherwise
            // RTCCameraManager's, in either case only if it is not already running.
            if (RtcCameraManager.getInstance().videoTrack != null) {
                if (! RtcCameraManager.getInstance().isCapturerRunning()) {
                    RtcCameraManager.getInstance().startCapture();
                }
            } else {
                if (!RTCCameraManager.isCapturerRunning()) {
                    RTCCameraManager.startCapture();
                }
            }
        }
        else if (PeerConnection.PeerConnectionState.FAILED.equals(pcState)) {
            // 3: failed
            this.session.connectionState = 3;
            this.session.callbacks.onPeerFailed(this.session.sessionKey);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        LogService.info("PCObserver", "onIceCandidate: " + iceCandidate.toString() + " sessionKey: " + this.session.sessionKey);
        this.session.callbacks.onIceCandidate(this.session.sessionKey, iceCandidate);
    }

    @Override
    public void onIceCandidateError(IceCandidateErrorEvent event) {
        LogService.warning("PCObserver", "onIceCandidateError: " + event.errorText + ", error code: " + event.errorCode +  " sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        LogService.info("PCObserver", "onIceCandidatesRemoved: " + Arrays.toString(iceCandidates) + " sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        LogService.info("PCObserver", "onAddStream sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        LogService.info("PCObserver", "onAddTrack sessionKey: " + this.session.sessionKey);
        postStartAudioManager();

        if (mediaStreams != null) {
            for (final MediaStream mediaStream : mediaStreams) {
                if (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty()) {
                    // Only the first audio and video track of each stream is kept; with several
                    // streams, the last one processed wins.
                    session.remoteAudioTrack = mediaStream.audioTracks.get(0);
                }
                if (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty()) {
                    this.session.remoteVideoTrack = mediaStream.videoTracks.get(0);
                    // State 3 marks a failed connection, so a track arriving after failure is
                    // stored but not passed on.
                    if (this.session.remoteVideoTrack != null && this.session.connectionState != 3) {
                        this.session.callbacks.onRemoteVideoTrack(this.session.sessionKey, this.session.remoteVideoTrack);
                        LogService.info("PCObserver", "onAddTrack addRemoteVideoTrack sessionKey: " + this.session.sessionKey);
                    }
                }

                // streamAdded makes onRemoteStreamAdded fire once per session, even when several
                // streams or tracks arrive.
                if (!session.streamAdded) {
                    session.streamAdded = true;
                    session.callbacks.onRemoteStreamAdded(session.sessionKey);
                }
            }
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        LogService.info("PCObserver", "onRemoveStream: " + mediaStream.toString() + " sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        LogService.info("PCObserver", "onDataChannel sessionKey: " + this.session.sessionKey);
    }

    @Override
    public void onRenegotiationNeeded() {
        LogService.info("PCObserver", "onRenegotiationNeeded sessionKey: " + this.session.sessionKey);
    }

    /**
     * Does nothing beyond a warning if the state is already 3. Otherwise it marks the state first,
     * registers for headset plug broadcasts, and records the current audio mode, speakerphone and
     * mute settings before bluetooth and device updates run.
     */
    public void startAudioManager() {
        RtcAudioManager audioManager = RtcAudioManager.getInstance(this.session.context);
        LogService.debug("RTCAudioManager", "start");
        // 3: running
        if (audioManager.state == 3) {
            LogService.warning("RTCAudioManager", "AudioManager is already active");
        } else {
            audioManager.state = 3;
            ReceiverUtils.registerReceiver(audioManager.application, audioManager.audioDeviceReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
            audioManager.savedAudioMode = audioManager.audioManager.getMode();
            audioManager.speakerphoneOn = audioManager.audioManager.isSpeakerphoneOn();
            audioManager.microphoneMuted = audioManager.audioManager.isMicrophoneMute();
            audioManager.bluetoothManager.start();
            audioManager.updateAudioDeviceState();
        }
    }

    /**
     * A new Handler on the context's main looper makes the setup run on the main thread, whichever
     * thread delivered the track.
     */
    public void postStartAudioManager() {
        LogService.info("PCObserver", "startRTCAudioManager");
        new Handler(this.session.context.getMainLooper()).post(this::startAudioManager);
    }
}
