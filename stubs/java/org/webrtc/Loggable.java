// Stand-in for org.webrtc.Loggable (WebRTC's Android SDK): the logger that an application injects through
// PeerConnectionFactory.InitializationOptions.Builder.setInjectableLogger.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
