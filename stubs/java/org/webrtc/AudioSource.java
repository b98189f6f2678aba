// Stand-in for org.webrtc.AudioSource (WebRTC's Android SDK): the microphone source that audio tracks are
// made from. It records no audio.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        if (disposed) {
            throw new IllegalStateException("AudioSource has been disposed.");
        }
        disposed = true;
    }
}
