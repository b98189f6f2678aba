/*
 * Holds the settings one call needs: TURN hosts and credentials, which streams are on, the room
 * topology, the room and remote participant ids, the ICE transport policy and simulcast. It is
 * filled either from a JSON object or from a CallState, and both paths write the same public
 * fields, which callers then read directly.
 */
package app.jalromex.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class CallConfig {

	public boolean isInitiator;
	public ArrayList turnHosts; // list of strings
	public String turnUsername;
	public String turnPassword;

	public boolean audioEnabled;
	public boolean videoEnabled;
	public RoomTopology callArchitecture;
	public Long roomId;
	public PeerConnection.IceTransportsType iceTransportPolicy;
	public Long remoteParticipantId;
	public boolean simulcast;

	public String participantKey;

	/**
	 * The default policy ALL lets ICE use every candidate type; fromJson overwrites it with the
	 * value from the JSON.
	 */
	public CallConfig() {
		iceTransportPolicy = PeerConnection.IceTransportsType.ALL;
	}

	/**
	 * Copies fields by position, not by name. For example, enabled becomes isInitiator, startTime
	 * becomes roomId and endTime becomes remoteParticipantId. turnHosts refers to the state's own
	 * participants list rather than a copy, and simulcast is always false.
	 */
	public CallConfig(CallState state) {
		this.isInitiator = state.enabled;
		this.turnHosts = state.participants;
		this.turnUsername = state.name;
		this.turnPassword = state.url;
		this.audioEnabled = state.muted;
		this.videoEnabled = state.videoEnabled;
		this.callArchitecture = state.owner;
		this.roomId = state.startTime;
		this.iceTransportPolicy = state.iceTransportsType;

		this.remoteParticipantId = state.endTime;
		this.simulcast = false;
		this.participantKey = state.sessionId;
	}

	/**
	 * Required keys throw JSONException when they are missing or have the wrong type.
	 * remoteParticipantId and simulcast are read only when present, so otherwise they stay null
	 * and false.
	 */
	public static CallConfig fromJson(JSONObject json) throws JSONException {
		CallConfig config = new CallConfig();
		config.isInitiator = json.getBoolean("isInitiator");

		JSONObject turn = json.getJSONObject("turn");
		JSONArray host = turn.getJSONArray("host");
		ArrayList<String> hosts = new ArrayList<>();
		for (int i = 0; i < host.length(); i++) {
			String nextHost = host.getString(i);
			hosts.add(nextHost);
		}
		config.turnHosts = hosts;

		config.turnUsername = turn.getString("username");
		config.turnPassword = turn.getString("password");

		JSONObject streams = json.getJSONObject("streams");
		config.audioEnabled = streams.getBoolean("audio");
		config.videoEnabled = streams.getBoolean("video");
		// Enum valueOf needs the exact constant name and throws IllegalArgumentException for any
		// other text.
		config.callArchitecture = RoomTopology.valueOf(json.getString("callArchitecture"));
		// Required field; its value is not used
		json.getString("ptype");
		config.roomId = json.getLong("roomId");
		// For example, "RELAY" gives IceTransportsType.RELAY, while lowercase "relay" throws.
		config.iceTransportPolicy = PeerConnection.IceTransportsType.valueOf(json.getString("iceTransportPolicy"));

		if (json.has("remoteParticipantId")) {
			config.remoteParticipantId = json.getLong("remoteParticipantId");
		}
		if (json.has("simulcast")) {
			config.simulcast = json.getBoolean("simulcast");
		}

		return config;
	}
}
