package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * The call's audio route as a remote track starts the audio manager and a wired headset is
 * plugged in and out.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {
    private Application context;
    private AudioManager system;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RtcAudioManager.instance = null;
        BluetoothDeviceManager.instance = null;
        system = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        RtcAudioManager.instance = null;
        BluetoothDeviceManager.instance = null;
    }

    private static SignalListener silent() {
        return new SignalListener() {
            public void onSignalEvent(RtcSession session) { }
            public void onSessionDisconnected(UUID id) { }
            public void onIceCandidate(UUID id, IceCandidate candidate) { }
            public void onIceGatheringChanged(UUID id, PeerConnection.IceGatheringState state) { }
            public void onSessionDescription(UUID id, SessionDescription description) { }
            public void onRemoteVideoTrack(UUID id, VideoTrack track) { }
            public void onPeerDisconnected(UUID id) { }
            public void onPeerFailed(UUID id) { }
            public void onRemoteStreamAdded(UUID id) { }
        };
    }

    private void headset(int state) {
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPluggedHeadsetTakesTheAudioFromTheSpeaker() {
        system.setMode(AudioManager.MODE_NORMAL);
        system.setSpeakerphoneOn(false);
        CallState state = new CallState();
        state.participants = new ArrayList();
        RtcSession session = new RtcSession(context, new CallConfig(state), silent());

        new PeerObserver(session).startAudioManager();
        RtcAudioManager manager = RtcAudioManager.getInstance(context);
        assertEquals(3, manager.state);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, system.getMode());
        assertTrue("without a headset the call plays on the speaker", system.isSpeakerphoneOn());

        headset(1);
        assertTrue(manager.wiredHeadsetPlugged);
        assertFalse(system.isSpeakerphoneOn());

        headset(0);
        assertFalse(manager.wiredHeadsetPlugged);
        assertTrue(system.isSpeakerphoneOn());

        // stopping restores what was there before the call and stops listening
        manager.stop();
        assertFalse(system.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, system.getMode());
        headset(1);
        assertFalse(system.isSpeakerphoneOn());
        assertFalse(manager.wiredHeadsetPlugged);
    }
}
