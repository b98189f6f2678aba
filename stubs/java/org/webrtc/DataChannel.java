// Stand-in for org.webrtc.DataChannel (WebRTC's Android SDK): only the type that
// PeerConnection.Observer.onDataChannel names. This stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
    DataChannel() {
    }
}
