/*
 * Adapts signalling-layer CallEvents onto the session's callEventHandler and connectionListener,
 * and onto the ASTEventManager and RTCCallManager singletons. The state it shares lives on
 * callManager: participants, userIds and currentUser. onTrackReady sets currentUser, and
 * onPeerRemoved, onPeerAdded and onCallRejected dereference it, so they expect onTrackReady to
 * have run first. onPayloadPair dispatches payload messages by their type field, and onStop clears
 * server-side state with a chain of blocking DELETE requests.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.concurrent.Executors;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * Routes signalling callbacks to SessionManager's handlers and keeps callManager.participants in
 * step. Participants are matched by jalromexSocketId throughout, so an entry without one can't be
 * found or removed.
 */
@lombok.AllArgsConstructor
public final class SignallingManager implements CallEvents
{

	/**
	 * Lombok generates the only constructor, which takes this session manager; every handler reads
	 * and writes through it.
	 */
	public final SessionManager callManager;

	@Override
	public void onIdle() {
		LogService.debug("SignallingManager", "onAgentOnlineSuccessful");
		callManager.callEventHandler.onAgentOnline();
	}

	@Override
	public void onError(String error) {
		LogService.debug("SignallingManager", "onAgentOnlineError");
		callManager.callEventHandler.onAgentOnlineError(error);
	}

	@Override
	public void onCallStarted() {
		LogService.debug("SignallingManager", "occupied");
		callManager.callEventHandler.onOccupied();
	}

	/**
	 * Removes any participant carrying the new user's socket id, then reports onReplaceSocket.
	 * With a null id, neither step happens.
	 */
	@Override
	public void onCallAccepted(SignallingUser newUser) {
		LogService.debug("SignallingManager", "onReplaceSocket");
		if (newUser.jalromexSocketId == null) return;
		callManager.participants.removeIf(p -> newUser.jalromexSocketId.equals(p.jalromexSocketId));
		callManager.callEventHandler.onReplaceSocket();
	}

	/**
	 * The user is removed from participants first in both branches. Status "reconnect" reports
	 * onPeerReconnecting and starts a ReconnectRetryTask on a new single-thread scheduler, whose
	 * first check runs immediately. Any other status, including null, reports onPeerLeft at once.
	 */
	@Override
	public void onCallFailed(SignallingUser oldUser, String status) {
		if (oldUser.jalromexSocketId == null) return;
		callManager.participants.removeIf(p -> oldUser.jalromexSocketId.equals(p.jalromexSocketId));
		if ("reconnect".equals(status)) {
			callManager.callEventHandler.onPeerReconnecting(oldUser);
			var executor = Executors.newSingleThreadScheduledExecutor();
			// A fresh counter starting at 0 for each failure, so every drop gets its own retry
			// window.
			var attempts = new int[]{ 0 };
			var retryTask = new ReconnectRetryTask(
					this, oldUser, attempts, status, executor
			);
			executor.execute(retryTask);
		} else {
			callManager.callEventHandler.onPeerLeft(oldUser);
		}
	}

	@Override
	public void onReconnecting() {
		LogService.debug("SignallingManager", "onSocketReplaced");
		callManager.callEventHandler.onSocketReplaced();
	}

	@Override
	public void onUserIdChanged(Long userId) {
		// Ids accumulate here until onTrackReady clears them.
		callManager.userIds.add(userId);
	}

	/**
	 * Needs both a socket id and a participant id, and does nothing if a participant already has
	 * that socket id. Otherwise it clears the shared call event id when the user is the current
	 * participant, then adds the user to participants unless it is the current socket. Nothing is
	 * reported to callEventHandler.
	 */
	@Override
	public void onPeerRemoved(SignallingUser oldSocketUser) {
		if (oldSocketUser.jalromexSocketId == null || oldSocketUser.participantId == null)
			return;
		if (callManager.participants.stream()
				.anyMatch(p -> oldSocketUser.jalromexSocketId.equals(p.jalromexSocketId)))
			return;

		if (oldSocketUser.participantId.equals(callManager.currentUser.participantId))
			RTCCallManager.getInstance().callEventId = null;

		if (!oldSocketUser.jalromexSocketId.equals(callManager.currentUser.jalromexSocketId))
			callManager.participants.add(oldSocketUser);
	}

	/**
	 * Ignores a null id and the current user's own socket, and adds the user only if no entry
	 * shares its socket id. It then notifies onPeerAdded even when the user was already listed.
	 */
	@Override
	public void onPeerAdded(SignallingUser participant) {
		if (participant.jalromexSocketId == null) return;
		if (participant.jalromexSocketId.equals(callManager.currentUser.jalromexSocketId)) return;
		if (callManager.participants.stream()
				.noneMatch(p -> participant.jalromexSocketId.equals(p.jalromexSocketId))) {
			callManager.participants.add(participant);
		}
		callManager.callEventHandler.onPeerAdded(participant);
	}

	/**
	 * Dispatches on the required type field. getString throws when type is missing, and the outer
	 * catch logs that failure just as it logs any exception thrown inside a branch. messageData is
	 * optional, and several branches skip their event when it is absent.
	 */
	@Override
	public void onPayloadPair(JSONObject originalPayload, JSONObject eventData) {
		try {
			var type = eventData.getString("type");
			var messageData = eventData.optJSONObject("messageData");
			switch (type) {
				case "call" -> {
					var callEventId = eventData.optString("callEventId");
					// optString gives "" for a missing callArchitecture, and valueOf throws for
					// that or any unknown name, so onCall is then not raised.
					var callArch = RoomTopology.valueOf(eventData.optString("callArchitecture"));
					var janusServerName = eventData.optString("serverName");
					var janusAuthToken = eventData.optString("janusAuthToken");
					var isSimulcast = eventData.optBoolean("simulcast");

					callManager.callEventHandler.onCall(
							originalPayload,
							callEventId,
							callArch,
							janusServerName,
							janusAuthToken,
							isSimulcast
					);

				}
				case "connectingCallError" -> {
					callManager.callEventHandler.onConnectingCallError();
					// The shared call event id is cleared only after the handler has been told.
					RTCCallManager.getInstance().callEventId = null;
				}
				// Answer and putOnHoldAck need no action; they are listed so they don't fall
				// through to the unknown-type warning.
				case "answer" -> { }
				case "mediaState" -> {
					if(messageData != null) {
						var sound = messageData.optBoolean("sound", false);
						var camera = messageData.optBoolean("camera", false);
						callManager.callEventHandler.onMediaState(originalPayload, sound, camera);
					}
				}
				case "putOnHold" -> {
					if(messageData != null){
						callManager.callEventHandler.onPutOnHold(originalPayload);
					}
				}
				case "takeOffHold" -> {
					if(messageData != null){
						var mediaState = messageData.optJSONObject("mediaState");
						if(mediaState == null){
							LogService.error("SignallingManager", "takeOffHold: mediaState can not be null");
							// This return leaves onPayloadPair entirely, so the message produces
							// no event.
							return;
						}
						callManager.callEventHandler.onTakeOffHold(originalPayload, mediaState);
					}
				}
				case "putOnHoldAck" -> { }
				case "kick" -> callManager.callEventHandler.onKick();
				case "chatMessage" -> {
					// Reads the same messageData key again; chat payloads go to messageHandler,
					// not callEventHandler.
					var chatMessage = eventData.optJSONObject("messageData");
					if(chatMessage != null) {
						callManager.messageHandler.onJsonReceived(chatMessage);
					}
				}
				case "phonertc_handshake" -> RTCCallManager.getInstance()
						.onPhoneRtcHandshake(originalPayload, eventData);
				case "blurRemoteVideoView" -> {
					// The sender is parsed from the outer payload, and only its participantId is
					// passed on with the value flag, which defaults to false.
					var participant = new SignallingUserParser().parse(originalPayload);

					var participantId = participant.participantId;
					var externalParameters = participant.externalParameters;
					if(externalParameters != null){
						externalParameters.toString();
					}

					var value = messageData.optBoolean("value", false);
					callManager.callEventHandler.onBlurRemoteVideo(participantId, value);
				}
				case "triggerRemoteAction" -> {
					LogService.debug("SignallingManager", "triggerRemoteAction");
					var remoteActionRequest = RemoteActionRequest.fromJsonObject(eventData);
					// A null result means no request could be built from the event, so it is
					// logged and dropped.
					if (remoteActionRequest == null) {
						LogService.warning("SignallingManager", "Cannot process remote action request");
						return;
					}
					callManager.callEventHandler.onRemoteAction(remoteActionRequest);
				}
				case "position" -> {
					// requester arrives as a JSON string rather than an object, so it is parsed to
					// JSON, then to a SignallingUser, then wrapped in a new SignallingUser. This
					// branch and the two flash branches build the same request and differ only in
					// the code passed: 6, 7 or 8.
					var requesterStr = eventData.optString("requester");
					if (StringUtils.isNotBlank(requesterStr)) {
						var participant = new SignallingUserParser().parse(new JSONObject(requesterStr));
						var agentInfo = new SignallingUser(participant);
						var remoteRequest = new RemoteActionRequest(6, agentInfo);
						callManager.callEventHandler.onRemoteAction(remoteRequest);
					} else {
						LogService.error("SignallingManager", "Position message does not contain requester");
					}

				}
				case "cameraFlashOn" -> {
					var requesterStr = eventData.optString("requester");
					if (StringUtils.isNotBlank(requesterStr)) {
						var participant = new SignallingUserParser().parse(new JSONObject(requesterStr));
						var agentInfo = new SignallingUser(participant);
						var remoteRequest = new RemoteActionRequest(7, agentInfo);
						callManager.callEventHandler.onRemoteAction(remoteRequest);
					} else {
						LogService.error("SignallingManager", "Position message does not contain requester");
					}
				}
				case "cameraFlashOff" -> {
					var requesterStr = eventData.optString("requester");
					if (StringUtils.isNotBlank(requesterStr)) {
						var participant = new SignallingUserParser().parse(new JSONObject(requesterStr));
						var agentInfo = new SignallingUser(participant);
						var remoteRequest = new RemoteActionRequest(8, agentInfo);
						callManager.callEventHandler.onRemoteAction(remoteRequest);
					} else {
						LogService.error("SignallingManager", "Position message does not contain requester");
					}
				}
				// Unknown types are logged and otherwise ignored.
				default -> LogService.warning("SignallingManager", "Unknown message type: ".concat(type));
			}
		} catch (Exception e) {
			LogService.error("SignallingManager", "onMessageReceived", e);
		}
	}

	@Override
	public void onPayload(JSONObject data) {
		callManager.callEventHandler.onPayload(data);
	}

	@Override
	public void onMessage(String message) {
		// Forwards the message to connectionListener.onEvent, and reports it as a socket
		// connection failure only when a global eventHandler is registered.
		LogService.debug("SignallingManager", "onConnectionError");
		callManager.connectionListener.onEvent(message);
		var eventManager = ASTEventManager.getInstance();
		if (eventManager.eventHandler != null) {
			LogService.debug("ASTEventManager", "sending ON_SOCKET_CONNECTION_FAIL event");
			eventManager.eventHandler.onSocketConnectionFail(message);
		}
	}

	@Override
	public void onTrackReady(SignallingUser currentUser) {
		LogService.debug("SignallingManager", "onConnectionSuccess");
		// Stored before anything else because the peer handlers compare incoming users against it.
		// Readiness then goes to the listener and to the global handler, collected user ids are
		// cleared, and time sync starts.
		callManager.currentUser = currentUser;
		callManager.connectionListener.onReady();

		var eventManager = ASTEventManager.getInstance();
		if (eventManager.eventHandler != null) {
			LogService.debug("ASTEventManager", "sending ON_SOCKET_CONNECTION_SUCCESS event");
			eventManager.eventHandler.onSocketConnectionSuccess();
		}

		callManager.userIds.clear();
		SocketMessenger.getInstance().initTimeSync();
	}

	@Override
	public void onCallEnded() {
		// Only notifies connectionListener.onClosed; participants and currentUser are left as they
		// are.
		LogService.debug("SignallingManager", "onReconnectionAttempt");
		callManager.connectionListener.onClosed();
	}

	// After reconnection failed, removes the stale server-side state of the current user and destroys its video room.
	@Override
	public void onStop() {

		LogService.debug("SignallingManager", "onReconnectionFailed");
		callManager.connectionListener.onFailed();
		// The listener hears of the failure first, so it is told even when cleanup is skipped for
		// a missing user or socket.
		if(callManager.currentUser == null || StringUtils.isNullOrEmpty(callManager.currentUser.socket))
			return;

		String authToken = TokenStorage.getAuthToken(callManager.context, SessionConfig.useModule);
		String mobileServiceUrl = EndpointPreferences.getMobileServiceEndpoint(callManager.context);

		// Without an auth token or service endpoint, neither the DELETE calls nor the room
		// hand-off below run.
		if (authToken == null || mobileServiceUrl == null)
			return;

		// Six DELETE calls follow in fixed order: user, call event, subscriber session, publisher
		// session, room, agent info. Each is guarded by the ids its path needs and runs
		// synchronously on the caller's thread. A failure in one is logged and does not stop the
		// rest.
		if (callManager.currentUser.companyId != null &&
				callManager.currentUser.jalromexSocketId != null &&
				callManager.currentUser.room != null) {
			ApiResponse deleteUserResponse;
			try {
				// Path is deleteUser/<companyId>/<socketId>/<room>. The next three calls use
				// participantId in place of socketId.
				String url = EndpointPreferences.getMobileServiceEndpoint(callManager.context)
						+ "/rest/api/redisSignalService/deleteUser/"
						+ callManager.currentUser.companyId + "/"
						+ callManager.currentUser.jalromexSocketId + "/"
						+ callManager.currentUser.room;

				Headers.Builder headersBuilder = new Headers.Builder()
						.set("Content-Type", "application/json");

				deleteUserResponse = HttpRequestUtil.sendAuthorizedRequest(
						callManager.context,
						url,
						HttpMethod.DELETE,
						null,
						headersBuilder,
						null
				);
			} catch (Exception e) {
				// A thrown request becomes a failed ApiResponse, so the single success check below
				// covers both outcomes.
				deleteUserResponse = ApiBase.fromException(e);
			}
			if (deleteUserResponse.successful) {
				LogService.debug("SignallingManager", "socket reconnect deleteUser success jalromexSocketId" + callManager.currentUser.jalromexSocketId);
			} else {
				ErrorLogUtil.logError("socket reconnect deleteUser failed error", deleteUserResponse, "SignallingManager");
			}
		}

		if (callManager.currentUser.companyId != null &&
				callManager.currentUser.participantId != null &&
				callManager.currentUser.room != null) {
			ApiResponse deleteEventResponse;
			try {
				String url = EndpointPreferences.getMobileServiceEndpoint(callManager.context)
						+ "/rest/api/redisSignalService/deleteCallEvent/"
						+ callManager.currentUser.companyId + "/"
						+ callManager.currentUser.participantId + "/"
						+ callManager.currentUser.room;

				Headers.Builder headersBuilder = new Headers.Builder()
						.set("Content-Type", "application/json");

				deleteEventResponse = HttpRequestUtil.sendAuthorizedRequest(
						callManager.context,
						url,
						HttpMethod.DELETE,
						null,
						headersBuilder,
						null
				);
			} catch (Exception e) {
				deleteEventResponse = ApiBase.fromException(e);
			}
			if (deleteEventResponse.successful) {
				LogService.debug("SignallingManager", "socket reconnect deleteCallEvent success participantId" + callManager.currentUser.participantId);
			} else {
				ErrorLogUtil.logError("socket reconnect deleteCallEvent failed error", deleteEventResponse, "SignallingManager");
			}
		}

		if (callManager.currentUser.companyId != null &&
				callManager.currentUser.participantId != null &&
				callManager.currentUser.room != null) {
			ApiResponse deleteSubscriberSessionResponse;
			try {
				String url = EndpointPreferences.getMobileServiceEndpoint(callManager.context)
						+ "/rest/api/redisSignalService/deleteSubscriberSession/"
						+ callManager.currentUser.companyId + "/"
						+ callManager.currentUser.participantId + "/"
						+ callManager.currentUser.room;

				Headers.Builder headersBuilder = new Headers.Builder()
						.set("Content-Type", "application/json");

				deleteSubscriberSessionResponse = HttpRequestUtil.sendAuthorizedRequest(
						callManager.context,
						url,
						HttpMethod.DELETE,
						null,
						headersBuilder,
						null
				);
			} catch (Exception e) {
				deleteSubscriberSessionResponse = ApiBase.fromException(e);
			}
			if (deleteSubscriberSessionResponse.successful) {
				LogService.debug("SignallingManager", "socket reconnect deleteSubscriberSession success participantId" + callManager.currentUser.participantId);
			} else {
				ErrorLogUtil.logError("socket reconnect deleteSubscriberSession failed error", deleteSubscriberSessionResponse, "SignallingManager");
			}
		}

		if (callManager.currentUser.companyId != null &&
				callManager.currentUser.participantId != null &&
				callManager.currentUser.room != null) {
			ApiResponse deletePublisherSessionResponse;
			try {
				String url = EndpointPreferences.getMobileServiceEndpoint(callManager.context)
						+ "/rest/api/redisSignalService/deletePublisherSession/"
						+ callManager.currentUser.companyId + "/"
						+ callManager.currentUser.participantId + "/"
						+ callManager.currentUser.room;

				Headers.Builder headersBuilder = new Headers.Builder()
						.set("Content-Type", "application/json");

				deletePublisherSessionResponse = HttpRequestUtil.sendAuthorizedRequest(
						callManager.context,
						url,
						HttpMethod.DELETE,
						null,
						headersBuilder,
						null
				);
			} catch (Exception e) {
				deletePublisherSessionResponse = ApiBase.fromException(e);
			}
			if (deletePublisherSessionResponse.successful) {
				LogService.debug("SignallingManager", "socket reconnect deletePublisherSession success participantId" + callManager.currentUser.participantId);
			} else {
				ErrorLogUtil.logError("socket reconnect deletePublisherSession failed error", deletePublisherSessionResponse, "SignallingManager");
			}
		}
		// Room deletion needs only the company id and room: deleteRoom/<companyId>/<room>.
		if (callManager.currentUser.companyId != null &&
				callManager.currentUser.room != null) {
			ApiResponse deleteRoomResponse;
			try {
				String url = EndpointPreferences.getMobileServiceEndpoint(callManager.context)
						+ "/rest/api/redisSignalService/deleteRoom/"
						+ callManager.currentUser.companyId + "/"
						+ callManager.currentUser.room;

				Headers.Builder headersBuilder = new Headers.Builder()
						.set("Content-Type", "application/json");

				deleteRoomResponse = HttpRequestUtil.sendAuthorizedRequest(
						callManager.context,
						url,
						HttpMethod.DELETE,
						null,
						headersBuilder,
						null
				);
			} catch (Exception e) {
				deleteRoomResponse = ApiBase.fromException(e);
			}
			if (deleteRoomResponse.successful) {
				LogService.debug("SignallingManager", "socket reconnect deleteRoom success room" + callManager.currentUser.room);
			} else {
				ErrorLogUtil.logError("socket reconnect deleteRoom failed error", deleteRoomResponse, "SignallingManager");
			}
		}
		// Agent info is keyed by userId rather than socket or participant:
		// deleteAgentInfo/<companyId>/<userId>.
		if (callManager.currentUser.companyId != null &&
				callManager.currentUser.userId != null) {
			ApiResponse deleteAgentResponse;
			try {
				String url = EndpointPreferences.getMobileServiceEndpoint(callManager.context)
						+ "/rest/api/redisSignalService/deleteAgentInfo/"
						+ callManager.currentUser.companyId + "/"
						+ callManager.currentUser.userId;

				Headers.Builder headersBuilder = new Headers.Builder()
						.set("Content-Type", "application/json");

				deleteAgentResponse = HttpRequestUtil.sendAuthorizedRequest(
						callManager.context,
						url,
						HttpMethod.DELETE,
						null,
						headersBuilder,
						null
				);
			} catch (Exception e) {
				deleteAgentResponse = ApiBase.fromException(e);
			}
			if (deleteAgentResponse.successful) {
				LogService.debug("SignallingManager", "socket reconnect deleteAgentInfo success userId" + callManager.currentUser.userId);
			} else {
				ErrorLogUtil.logError("socket reconnect deleteAgentInfo failed error", deleteAgentResponse, "SignallingManager");
			}
		}
		// Runs whether any DELETE was skipped or failed. It hands the room to
		// sessionHandler.onReconnected, and does nothing if no handler is set.
		var rtcCallManager = RTCCallManager.getInstance();
		var room = callManager.currentUser.room;
		LogService.debug("RTCCallManager", "destroyVideoRoom");
		var videoRoomClient = rtcCallManager.sessionHandler;
		if (videoRoomClient != null) {
			videoRoomClient.onReconnected(room);
		}
	}

	/**
	 * Like onPeerAdded, it ignores a null id and the current socket and adds the user only once.
	 * It then reports onPeerRejected and passes the user to RTCCallManager.handleUserEvent.
	 */
	@Override
	public void onCallRejected(SignallingUser oldUser) {
		if (oldUser.jalromexSocketId == null) return;
		if (oldUser.jalromexSocketId.equals(callManager.currentUser.jalromexSocketId))
			return;
		if (callManager.participants.stream()
				.noneMatch(p -> oldUser.jalromexSocketId.equals(p.jalromexSocketId)))
			callManager.participants.add(oldUser);
		callManager.callEventHandler.onPeerRejected(oldUser);
		RTCCallManager.getInstance().handleUserEvent(oldUser);
	}

}
