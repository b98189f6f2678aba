/*
 * Mutable holder of a call's settings and bookkeeping, with public fields and no behavior;
 * iceTransportsType starts as ALL, so every ICE candidate type is allowed.
 */
package app.jalromex.core;

import java.util.ArrayList;

import org.webrtc.PeerConnection;

public final class CallState {
    public boolean enabled;
    public ArrayList participants;
    public String name;
    public String url;
    public boolean videoEnabled;
    public boolean muted;
    public RoomTopology owner;
    public Long startTime;
    public Long endTime;
    public String sessionId;
    public PeerConnection.IceTransportsType iceTransportsType = PeerConnection.IceTransportsType.ALL;
}
