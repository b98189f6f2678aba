/*
 * Video room lifecycle callbacks with empty defaults, so an implementer overrides only the events
 * it needs.
 */
package app.jalromex.core;

import org.webrtc.VideoTrack;

public interface VideoRoomListener
{
    default void onStarted() {}

    default void onUserJoined(RtcSession session, SignallingUser user) {}

    default void onTrackAdded(RtcSession session, VideoTrack track) {}

    default void onMuteChanged(boolean isMuted) {}

    default void onStopped() {}

    default void onError() {}
}
