// Stand-in for org.webrtc.Logging (WebRTC's Android SDK): the log severities, and the injected logger that
// PeerConnectionFactory.initialize installs. The other stand-in classes report through it.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Loggable loggable;
    private static volatile Severity minSeverity = Severity.LS_INFO;

    static void inject(Loggable injected, Severity severity) {
        loggable = injected;
        minSeverity = severity;
    }

    /** Hands a message to the injected logger when its severity reaches the chosen minimum. */
    static void log(Severity severity, String tag, String message) {
        Loggable target = loggable;
        if (target != null && severity != Severity.LS_NONE && severity.ordinal() >= minSeverity.ordinal()) {
            target.onLogMessage(message, severity, tag);
        }
    }
}
