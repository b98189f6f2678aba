// Stand-in for org.webrtc.IceCandidateErrorEvent (WebRTC's Android SDK): a failed candidate gathering, as
// reported to PeerConnection.Observer.onIceCandidateError.
package org.webrtc;

public class IceCandidateErrorEvent {
    public final int errorCode;
    public final String errorText;

    IceCandidateErrorEvent(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }
}
