// Stand-in for org.webrtc.SdpObserver (WebRTC's Android SDK): the callbacks of createOffer, createAnswer,
// setLocalDescription and setRemoteDescription.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
