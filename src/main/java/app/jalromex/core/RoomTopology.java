package app.jalromex.core;

/**
 * Topologies of a video room.
 */
public enum RoomTopology {

    /**
     * In MESH each peer sends media to every other peer; in SFU a server forwards the streams.
     */
    MESH, // P2P (Peer to Peer)

    SFU // Selective Forwarding Unit
}
