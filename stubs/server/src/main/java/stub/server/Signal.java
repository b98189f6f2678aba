// Stand-in for the maker's socket.io signalling server (the company configuration's SIGNAL_SERVER_URL), on
// netty-socketio: rooms and their users, the client queues and the agents online, chat relay and history, the
// Janus state of each room (it sends Janus `configure` and `start` to the local Janus as the maker's server
// would), and an agent of the maker's web app (not here) driven by lines typed on stdin, which publishes in an
// SFU call's Janus room as a remote publisher.
package stub.server;

import static stub.server.StubServer.M;
import static stub.server.StubServer.data;
import static stub.server.StubServer.log;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.AuthTokenResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Signal {
    static final class Member {
        SocketIOClient client; // null for the console agent
        final String room;
        final Map<String, Object> user;
        Member(SocketIOClient client, String room, Map<String, Object> user) { this.client = client; this.room = room; this.user = user; }
    }

    static final class Room {
        final String id;
        final Map<String, Member> members = new LinkedHashMap<>(); // by jalromexSocketId
        final Map<String, Map<String, Object>> gone = new LinkedHashMap<>(); // dropped users, for socket_reconnected
        final List<Map<String, Object>> chat = new ArrayList<>();
        final Map<String, Object> janus = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> publishers = new LinkedHashMap<>(), subscribers = new LinkedHashMap<>(),
                callEvents = new LinkedHashMap<>();
        boolean videoRoomCreated, destroyLock; // this server destroys no Janus room, so it never holds the lock
        String agentCall; // the console agent's running SFU call (its callEventId)
        Long agentFeed; // the console agent's remote publisher in the Janus room, once it publishes
        Room(String id) { this.id = id; }
    }

    static final class Waiting {
        String key, room, callUniqueId;
        JsonNode queue;
        SocketIOClient client;
    }

    static final class Agent {
        long userId;
        SocketIOClient client;
        Map<String, Object> user;
        String state = "ONLINE";
    }

    interface Ev { void on(SocketIOClient c, List<Object> a, AckRequest ack) throws Exception; }

    static SocketIOServer server;
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final List<Waiting> waiting = new ArrayList<>();
    static final Map<Long, Agent> agents = new LinkedHashMap<>();
    static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    static final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
    static long nextClient;
    /** Work that a handler leaves for after the lock (the Janus calls), still before netty-socketio's own empty ack. */
    static final ThreadLocal<Runnable> afterLock = new ThreadLocal<>();

    static void start(int port) {
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.getNamespace("").addAuthTokenListener((auth, c) -> {
            authenticated(c, auth);
            return AuthTokenResult.AuthTokenResultSuccess;
        });
        server.addConnectListener(Signal::connected);
        server.addDisconnectListener(c -> { synchronized (StubServer.LOCK) { left(c, "disconnect"); } });

        // Rooms
        on("check_user_in_room", (c, a, ack) -> {
            Map<String, Object> body = map(a.get(0)), user = map(body.get("user"));
            String room = str(body.get("room")), jsid = str(user.get("jalromexSocketId"));
            if (!mayEnter(c, room)) { ack(ack, Map.of("error", "The token is not for room " + room)); return; }
            Member old = null;
            for (Member m : room(room).members.values())
                if (m.client != null && m.client != c && !Objects.equals(m.user.get("jalromexSocketId"), jsid) && samePerson(m.user, user)) old = m;
            ack(ack, old == null ? new LinkedHashMap<>() : Map.of("existingUser", old.user));
        });
        on("login", (c, a, ack) -> {
            Map<String, Object> body = map(a.get(0)), user = new LinkedHashMap<>(map(body.get("user")));
            String room = str(body.get("room"));
            if (!mayEnter(c, room)) { ack(ack, Map.of("error", "The token is not for room " + room)); return; }
            user.remove("token");
            user.putIfAbsent("jalromexSocketId", c.get("jsid"));
            user.putIfAbsent("socket", c.getSessionId().toString());
            Room r = room(room);
            Member m = new Member(c, room, user);
            r.members.put(str(user.get("jalromexSocketId")), m);
            r.gone.remove(str(user.get("jalromexSocketId")));
            List<Object> users = new ArrayList<>();
            r.members.values().forEach(x -> users.add(x.user));
            ack(ack, users);
            others(r, m, "online", user);
        });
        on("join_room", (c, a, ack) -> ack(ack, member(c, str(a.get(0))) == null ? Map.of("error", "Not logged in to this room") : "success"));
        on("activate_user", (c, a, ack) -> active(c, str(a.get(0)), "activate_user", ack));
        on("inactivate_user", (c, a, ack) -> active(c, str(map(a.get(0)).get("room")), "inactivate_user", ack));
        on("replace_existing_user", (c, a, ack) -> {
            Map<String, Object> old = map(map(a.get(0)).get("user"));
            String jsid = str(old.get("jalromexSocketId"));
            SocketIOClient oldClient = null;
            for (Room r : rooms.values()) {
                Member m = r.members.get(jsid);
                if (m != null && m.client != null && m.client != c) {
                    oldClient = m.client;
                    r.members.remove(jsid);
                    others(r, m, "offline", m.user);
                }
            }
            for (Agent ag : agents.values())
                if (jsid != null && ag.client != c && jsid.equals(str(ag.user.get("jalromexSocketId")))) {
                    oldClient = ag.client;
                    ag.client = c;
                    ag.user = user(c);
                    send(c, "agent_online_successful");
                }
            if (oldClient == null) return;
            oldClient.set("replaced", true);
            send(oldClient, "replace_socket", old);
            send(oldClient, "socket_replaced");
        });
        on("socket_reconnected", (c, a, ack) -> {
            String room = str(a.get(0)), jsid = c.get("jsid");
            Room r = room(room);
            Member m = r.members.get(jsid);
            Map<String, Object> user = m != null ? m.user : r.gone.remove(jsid);
            // The maker's server keeps its users across its restart (Redis); this one, after its own, knows the user by its token.
            if (user == null && mayEnter(c, room)) {
                Map<String, Object> claims = c.get("claims");
                user = new LinkedHashMap<>(Map.of("room", num(room), "jalromexSocketId", jsid, "companyId", claims.get("companyId"),
                        "participantId", claims.get("participantId"), "fullName", claims.get("fullName")));
            }
            if (user == null) { ack(ack, Map.of("error", "Unknown user " + jsid + " in room " + room)); return; }
            if (m == null) r.members.put(jsid, m = new Member(c, room, user));
            m.client = c;
            user.put("socket", c.getSessionId().toString());
            others(r, m, "online", user);
            ack(ack, "success");
        });
        on("offline", (c, a, ack) -> left(c, "offline"));
        on("client_time_sync", (c, a, ack) -> {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("t0", map(a.get(0)).get("t0"));
            t.put("t1", System.currentTimeMillis());
            send(c, "server_time_sync", t);
        });
        on("sendMessage", (c, a, ack) -> {
            Member from = memberOf(c);
            Map<String, Object> sender = from != null ? from.user : user(c), body = map(a.get(1));
            String room = from != null ? from.room : str(c.getHandshakeData().getSingleUrlParam("room"));
            if ("chatMessage".equals(body.get("type"))) keepChat(room, map(body.get("messageData")), sender);
            if (a.get(0) == null) {
                if (from != null) others(rooms.get(room), from, "messageReceived", sender, body);
            } else if (!deliver(map(a.get(0)), "messageReceived", sender, body)) {
                ack(ack, Map.of("error", "The recipient is not online"));
                return;
            }
            ack(ack, "success");
        });

        // Queues and agents
        on("join_client_queue", (c, a, ack) -> {
            Map<String, Object> body = map(a.get(0));
            JsonNode q = StubServer.queue(str(body.get("queueId")));
            if (q == null) { ack(ack, Map.of("error", "Queue not found")); return; }
            Waiting w = waiting.stream().filter(x -> x.client == c && x.queue == q).findFirst().orElse(null);
            if (w == null) {
                w = new Waiting();
                w.key = "client-" + ++nextClient;
                w.room = str(map(body.get("user")).get("room"));
                w.callUniqueId = UUID.randomUUID().toString();
                w.queue = q;
                w.client = c;
                waiting.add(w);
                // The client waits in its own room (it never logs in): the agent's call reaches it there.
                Map<String, Object> user = new LinkedHashMap<>(map(body.get("user")));
                room(w.room).members.putIfAbsent(str(user.get("jalromexSocketId")), new Member(c, w.room, user));
            }
            ack(ack, position(w));
            tellAgents(q, null);
        });
        on("get_client_info", (c, a, ack) -> {
            Waiting w = waiting.stream().filter(x -> x.key.equals(str(a.get(0)))).findFirst().orElse(null);
            if (w == null) { ack(ack, null); return; }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("clientKey", w.key);
            info.put("queueId", w.queue.get("id").asLong());
            info.put("queueName", w.queue.get("name").asText());
            info.put("queuePosition", position(w));
            info.put("callUniqueId", w.callUniqueId);
            info.put("mainCampaignId", w.queue.get("mainCampaignId").asText());
            info.put("campaignId", w.queue.get("campaignId").asInt());
            info.put("room", w.room);
            ack(ack, info);
        });
        on("check_agent_online", (c, a, ack) -> {
            Map<String, Object> user = map(map(a.get(0)).get("options"));
            c.set("user", user);
            Agent ag = agents.get(agentId(c));
            if (ag == null || ag.client == c || !ag.client.isChannelOpen()) { ack(ack, new LinkedHashMap<>()); return; }
            Map<String, Object> answer = new LinkedHashMap<>(ag.user);
            answer.put("existingUser", ag.user);
            ack(ack, answer);
        });
        on("agent_online", (c, a, ack) -> {
            Map<String, Object> first = map(a.get(0));
            Map<String, Object> user = new LinkedHashMap<>(first.containsKey("options") ? map(first.get("options")) : first);
            user.putIfAbsent("jalromexSocketId", c.get("jsid"));
            long id = agentId(c);
            if (StubServer.find("agents", "id", String.valueOf(id)) == null) { send(c, "agent_online_error", "The token is not an agent's"); return; }
            if (a.size() > 1 && a.get(1) instanceof String t && StubServer.verify(t) == null) { send(c, "agent_online_error", "Invalid token"); return; }
            Agent ag = new Agent();
            ag.userId = id;
            ag.client = c;
            ag.user = user;
            agents.put(id, ag);
            send(c, "agent_online_successful");
            for (JsonNode q : queuesOf(id)) tellAgents(q, ag);
        });
        on("set_agent_state", (c, a, ack) -> {
            Agent ag = agents.get(agentId(c));
            if (ag == null || ag.client != c) { if (ack.isAckRequested()) ack.sendAckData("The agent is not online"); return; }
            ag.state = str(a.get(0));
            if (ack.isAckRequested()) ack.sendAckData(null, ag.state);
            log("SIO -> ack(null, " + ag.state + ") to " + who(c));
            if ("AVAILABLE".equals(ag.state)) for (JsonNode q : queuesOf(ag.userId)) tellAgents(q, ag);
        });
        on("agent_received_call", (c, a, ack) -> {
            Waiting w = waiting.stream().filter(x -> x.key.equals(str(a.get(7))) || x.callUniqueId.equals(str(a.get(4))))
                    .findFirst().orElse(null);
            Agent ag = agents.get(agentId(c));
            if (ag != null) ag.state = "BUSY";
            if (w == null) { log("SIO   no client waits under " + a.get(7)); return; }
            served(w, (int) num(a.get(0)));
            log("SIO   agent " + a.get(0) + " answered " + w.key + " (room " + w.room + "); `call " + w.room + " SFU` starts the call");
        });
        on("agent_reject_call", (c, a, ack) -> send(c, "agent_reject_received"));

        // Janus
        on("add_janus_info_to_redis", (c, a, ack) -> {
            Room r = room(roomOf(c));
            r.janus.putAll(map(a.get(0)));
            r.janus.put("userId", a.size() > 1 ? a.get(1) : null);
            ack(ack, "success");
        });
        on("has_any_destroy_lock", (c, a, ack) -> ack(ack, Map.of("result", room(str(a.get(0))).destroyLock)));
        on("janus_video_room_created", (c, a, ack) -> {
            room(str(a.get(0))).videoRoomCreated = true;
            ack(ack, "success");
        });
        on("publisher_session_ready", (c, a, ack) -> {
            Map<String, Object> d = map(a.get(0)), kept = new LinkedHashMap<>(d);
            kept.remove("jsep");
            Room r = room(roomOf(c));
            r.publishers.put(participant(c), kept);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("request", "configure");
            body.put("audio", d.get("audio"));
            body.put("video", d.get("video"));
            // Once the client publishes, the console agent in an SFU call publishes too, as its web app would.
            janus(d, body, ack, () -> later.execute(() -> publishAgent(r)));
        });
        on("subscriber_session_ready", (c, a, ack) -> {
            Map<String, Object> d = map(a.get(0)), kept = new LinkedHashMap<>(d);
            kept.remove("jsep");
            room(roomOf(c)).subscribers.put(participant(c) + "/" + str(d.get("pluginHandleId")), kept);
            janus(d, Map.of("request", "start"), ack, null);
        });
        on("remove_call_events_by_event_id", (c, a, ack) -> {
            Room r = room(roomOf(c));
            String id = str(map(a.get(0)).get("callEventId"));
            boolean removed = r.callEvents.remove(id) != null;
            if (id != null && id.equals(r.agentCall)) unpublishAgent(r); // the call ends
            ack(ack, removed ? "success" : Map.of("error", "No such call event"));
        });
        on("destroy_janus_auth_token", (c, a, ack) -> {
            room(roomOf(c)).janus.remove("authToken");
            ack(ack, "success");
        });
        on("remove_publisher_session_by_participant_id", (c, a, ack) -> room(roomOf(c)).publishers.remove(str(a.get(0))));
        server.start();
    }

    static void on(String event, Ev h) {
        Class<?>[] args = new Class<?>[8];
        Arrays.fill(args, Object.class);
        server.addMultiTypeEventListener(event, (c, a, ack) -> {
            synchronized (StubServer.LOCK) {
                if (c.get("claims") == null) { ack(ack, Map.of("error", "Not authenticated")); return; }
                log("SIO <- " + event + " from " + who(c) + " " + json(a.getArgs()));
                try {
                    h.on(c, a.getArgs(), ack);
                } catch (Exception e) {
                    log("SIO   " + event + " failed: " + e);
                    ack(ack, Map.of("error", String.valueOf(e)));
                }
            }
            Runnable after = afterLock.get();
            afterLock.remove();
            if (after != null) after.run();
        }, args);
    }

    /** Connect listeners run at the engine.io handshake, before the socket.io CONNECT packet that carries the auth. */
    static void connected(SocketIOClient c) {
        synchronized (StubServer.LOCK) {
            if (c.has("jsid")) return;
            String jsid = c.getHandshakeData().getSingleUrlParam("jalromexSocketId");
            c.set("jsid", jsid != null ? jsid : c.getSessionId().toString());
            log("SIO connect " + who(c) + " room " + c.getHandshakeData().getSingleUrlParam("room"));
        }
        later.schedule(() -> authenticated(c, null), 3, TimeUnit.SECONDS);
    }

    /** The connection's token (handshake.auth.token) is checked; a bad or missing one gets authenticate_error. */
    static void authenticated(SocketIOClient c, Object auth) {
        synchronized (StubServer.LOCK) {
            if (c.has("claims") || c.has("rejected")) return;
            Map<String, Object> claims = StubServer.verify(auth instanceof Map<?, ?> m ? str(m.get("token")) : null);
            if (claims != null) {
                c.set("claims", claims);
                return;
            }
            c.set("rejected", true);
            log("SIO " + who(c) + ": missing or bad token");
        }
        later.schedule(() -> send(c, "authenticate_error", "Invalid token"), 100, TimeUnit.MILLISECONDS);
        later.schedule(c::disconnect, 600, TimeUnit.MILLISECONDS);
    }

    /** The socket left (disconnect, or the agent's `offline`): its rooms, its queue places and its agent go. */
    static void left(SocketIOClient c, String how) {
        if (c.get("claims") == null) return;
        boolean replaced = Boolean.TRUE.equals(c.get("replaced"));
        log("SIO " + how + " " + who(c) + (replaced ? " (replaced)" : ""));
        for (Room r : rooms.values())
            for (Member m : new ArrayList<>(r.members.values()))
                if (m.client == c) {
                    r.members.remove(str(m.user.get("jalromexSocketId")));
                    r.gone.put(str(m.user.get("jalromexSocketId")), m.user);
                    others(r, m, "offline", m.user);
                }
        for (Waiting w : new ArrayList<>(waiting)) if (w.client == c) served(w, 0);
        agents.values().removeIf(ag -> ag.client == c);
    }

    // region State
    static Room room(String id) {
        return rooms.computeIfAbsent(id, Room::new);
    }

    static boolean mayEnter(SocketIOClient c, String room) {
        Map<String, Object> claims = c.get("claims");
        return claims.get("userId") != null || str(claims.get("appointmentId")).equals(room);
    }

    static boolean samePerson(Map<String, Object> a, Map<String, Object> b) {
        long p = num(b.get("participantId")), u = num(b.get("userId"));
        return (p != 0 && p == num(a.get("participantId"))) || (u != 0 && u == num(a.get("userId")));
    }

    static Member member(SocketIOClient c, String room) {
        Room r = rooms.get(room);
        if (r != null) for (Member m : r.members.values()) if (m.client == c) return m;
        return null;
    }

    static Member memberOf(SocketIOClient c) {
        for (Room r : rooms.values()) for (Member m : r.members.values()) if (m.client == c) return m;
        return null;
    }

    static String roomOf(SocketIOClient c) {
        Member m = memberOf(c);
        return m != null ? m.room : str(c.getHandshakeData().getSingleUrlParam("room"));
    }

    static String participant(SocketIOClient c) {
        Map<String, Object> claims = c.get("claims");
        return str(claims.get("participantId"));
    }

    /** The socket's user when it has not logged in to a room: what it said at check_agent_online, or its token's claims. */
    static Map<String, Object> user(SocketIOClient c) {
        Map<String, Object> u = new LinkedHashMap<>(c.get("user") != null ? c.get("user") : c.get("claims"));
        u.putIfAbsent("jalromexSocketId", c.get("jsid"));
        u.putIfAbsent("socket", c.getSessionId().toString());
        return u;
    }

    static void active(SocketIOClient c, String room, String event, AckRequest ack) {
        Member m = member(c, room);
        if (m == null) { ack(ack, Map.of("error", "Not logged in to this room")); return; }
        others(rooms.get(room), m, event, m.user);
        ack(ack, "success");
    }

    static long agentId(SocketIOClient c) {
        Map<String, Object> claims = c.get("claims");
        return num(claims.get("userId"));
    }

    static List<JsonNode> queuesOf(long agentId) {
        List<JsonNode> out = new ArrayList<>();
        JsonNode a = StubServer.find("agents", "id", String.valueOf(agentId));
        if (a != null) for (JsonNode code : a.get("queues")) out.add(StubServer.queue(code.asText()));
        return out;
    }

    static int position(Waiting w) {
        return (int) waiting.stream().filter(x -> x.queue == w.queue).takeWhile(x -> x != w).count() + 1;
    }

    static int waitingIn(long queueId) {
        return (int) waiting.stream().filter(w -> w.queue.get("id").asLong() == queueId).count();
    }

    /** Tells the queue's available agents (or only `only`) which clients wait in it. */
    static void tellAgents(JsonNode q, Agent only) {
        List<Object> keys = new ArrayList<>();
        waiting.stream().filter(w -> w.queue == q).forEach(w -> keys.add(w.key));
        if (keys.isEmpty()) return;
        for (Agent ag : agents.values())
            if ((only == null || ag == only) && !"BUSY".equals(ag.state) && queuesOf(ag.userId).contains(q))
                send(ag.client, "clients_in_queue", q.get("id").asLong(), keys);
    }

    /** The client leaves its queue (an agent took it, or it left): the queue's other agents close its call screen. */
    static void served(Waiting w, int byAgent) {
        waiting.remove(w);
        // The agent who takes the call is the appointment's expert (the survey's hostId).
        ObjectNode appointment = Rest.appointments.get(num(w.room));
        if (byAgent != 0 && appointment != null) appointment.put("expertUserId", byAgent);
        for (Agent ag : agents.values())
            if (ag.userId != byAgent && queuesOf(ag.userId).contains(w.queue))
                send(ag.client, "close_call_screen", byAgent, List.of(w.queue.get("id").asLong()));
        tellAgents(w.queue, null);
    }

    static void keepChat(String room, Map<String, Object> md, Map<String, Object> sender) {
        md.putIfAbsent("messageTime", System.currentTimeMillis());
        md.put("messageDateTime", md.get("messageTime"));
        Map<String, Object> m = new LinkedHashMap<>(md);
        m.remove("fromUser");
        m.put("id", StubServer.newId());
        m.putIfAbsent("appointmentId", num(room));
        m.putIfAbsent("participantId", sender.get("participantId"));
        m.put("fromUserSocketId", sender.get("jalromexSocketId"));
        m.put("fromUserFullname", md.containsKey("fromUserFullName") ? md.get("fromUserFullName") : sender.get("fullName"));
        // A file message's history carries the stored file's record, as the SDK's file lists read it.
        Rest.Binary bin = Rest.binaries.get(num(md.get("binaryFileId")));
        if (bin != null) m.put("binaryFileDto", M.convertValue(bin.meta, Map.class));
        room(room).chat.add(m);
        log("    stored chat message " + json(m));
    }

    static List<Map<String, Object>> history(String appointmentId) {
        Room r = rooms.get(appointmentId);
        return r == null ? List.of() : new ArrayList<>(r.chat);
    }

    /** The redisSignalService DELETEs: the signalling state that they name goes. */
    static Object delete(Rest.Req req, String op, String a, String b) {
        Room r = b != null ? rooms.get(b) : rooms.get(a);
        String what = "nothing";
        switch (op) {
            case "deleteUser" -> {
                if (r == null) break;
                Member m = r.members.remove(a);
                if (m != null) others(r, m, "offline", m.user);
                what = m != null || r.gone.remove(a) != null ? "user " + a + " of room " + b : what;
            }
            case "deleteCallEvent" -> {
                if (r != null && r.callEvents.values().removeIf(e -> ((List<?>) e.get("participants")).contains(a))) {
                    what = "call events of participant " + a + " in room " + b;
                    if (!r.callEvents.containsKey(r.agentCall)) unpublishAgent(r);
                }
            }
            case "deleteSubscriberSession" -> {
                if (r != null && r.subscribers.keySet().removeIf(k -> k.startsWith(a + "/")))
                    what = "subscriber sessions of participant " + a + " in room " + b;
            }
            case "deletePublisherSession" -> {
                if (r != null && r.publishers.remove(a) != null) what = "publisher session of participant " + a + " in room " + b;
            }
            case "deleteRoom" -> {
                if (r == null) break;
                r.janus.clear();
                r.publishers.clear();
                r.subscribers.clear();
                r.callEvents.clear();
                r.gone.clear();
                r.videoRoomCreated = false;
                unpublishAgent(r);
                what = "signalling state of room " + a;
            }
            case "deleteAgentInfo" -> {
                if (agents.remove(num(a)) != null) what = "agent " + a + " online";
            }
        }
        req.stored.append("\n    removed ").append(what);
        return "";
    }
    // endregion

    // region Janus (its plain HTTP API): configure for a publisher, start for a subscriber, the agent's remote publisher
    static void janus(Map<String, Object> d, Map<String, Object> body, AckRequest ack, Runnable then) throws Exception {
        Object jsep = d.get("jsep");
        if (Boolean.TRUE.equals(d.get("encoded"))) jsep = M.readValue(Base64.getDecoder().decode(str(jsep)), Map.class);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("janus", "message");
        msg.put("body", body);
        msg.put("jsep", jsep);
        String url = StubServer.janusUrl + "/" + str(d.get("sessionId")) + "/" + str(d.get("pluginHandleId"));
        // The ack must go out before the listener returns (netty-socketio then acks with no argument), so
        // the request runs on this thread, after the lock.
        afterLock.set(() -> {
            String error = null;
            try {
                JsonNode j = post(url, msg);
                if (!j.path("janus").asText().matches("ack|success"))
                    error = "Janus: " + j.path("error").path("reason").asText(j.toString());
            } catch (Exception e) {
                error = "Janus: " + e;
            }
            log("JANUS " + body.get("request") + " on " + url + " -> " + (error == null ? "accepted" : error));
            ack(ack, error == null ? "success" : Map.of("error", error));
            if (error == null && then != null) then.run();
        });
    }

    static JsonNode post(String url, Map<String, Object> msg) throws Exception {
        msg = new LinkedHashMap<>(msg);
        msg.put("transaction", UUID.randomUUID().toString());
        String token = data.path("janus").path("authToken").asText();
        if (!token.isEmpty()) msg.put("token", token);
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json(msg))).build();
        return M.readTree(http.send(req, HttpResponse.BodyHandlers.ofString()).body());
    }

    /** One request to the videoroom plug-in, on a Janus session and handle of its own for that request. */
    static JsonNode videoroom(Map<String, Object> body) throws Exception {
        String session = StubServer.janusUrl + "/" + post(StubServer.janusUrl, Map.of("janus", "create")).path("data").path("id").asText();
        try {
            String handle = post(session, Map.of("janus", "attach", "plugin", "janus.plugin.videoroom")).path("data").path("id").asText();
            JsonNode j = post(session + "/" + handle, Map.of("janus", "message", "body", body));
            JsonNode result = j.path("plugindata").path("data");
            if (!j.path("janus").asText().equals("success") || result.has("error"))
                throw new IllegalStateException(result.path("error").asText(j.path("error").path("reason").asText(j.toString())));
            return result;
        } finally {
            post(session, Map.of("janus", "destroy"));
        }
    }

    /**
     * The console agent's web app publishes in the SFU call's Janus room once the client's publisher is in: here a
     * remote publisher (plain RTP, an audio and a video stream, no media needed), with the display the web app gives.
     */
    static void publishAgent(Room r) {
        Map<String, Object> body = new LinkedHashMap<>();
        synchronized (StubServer.LOCK) {
            Member me = r.members.get(agentJsid());
            if (me == null || r.agentCall == null || r.agentFeed != null) return;
            Map<String, Object> display = new LinkedHashMap<>();
            display.put("socket", me.user.get("socket"));
            display.put("username", me.user.get("fullName"));
            display.put("participantId", me.user.get("participantId"));
            display.put("callEventId", r.agentCall);
            body.put("request", "add_remote_publisher");
            body.put("room", num(r.id));
            body.put("display", json(display));
            body.put("iface", "127.0.0.1");
            body.put("streams", List.of(Map.of("type", "audio", "mindex", 0, "mid", "0", "codec", "opus"),
                    Map.of("type", "video", "mindex", 1, "mid", "1", "codec", "vp8")));
        }
        try {
            long feed = videoroom(body).path("id").asLong();
            log("JANUS add_remote_publisher in room " + r.id + " -> the agent publishes as feed " + feed);
            synchronized (StubServer.LOCK) { r.agentFeed = feed; }
        } catch (Exception e) {
            log("JANUS add_remote_publisher in room " + r.id + " -> " + e.getMessage());
        }
    }

    /** The agent hangs up, leaves, or the call ends: its remote publisher leaves the Janus room. */
    static void unpublishAgent(Room r) {
        r.agentCall = null;
        later.execute(() -> {
            Long feed;
            synchronized (StubServer.LOCK) {
                feed = r.agentFeed;
                r.agentFeed = null;
            }
            if (feed == null) return;
            try {
                videoroom(Map.of("request", "remove_remote_publisher", "room", num(r.id), "id", feed));
                log("JANUS remove_remote_publisher " + feed + " in room " + r.id + " -> removed");
            } catch (Exception e) {
                log("JANUS remove_remote_publisher " + feed + " in room " + r.id + " -> " + e.getMessage());
            }
        });
    }
    // endregion

    // region The agent's console
    static void console(String line) throws Exception {
        String[] p = line.split("\\s+", 4);
        if (!p[0].matches("call|send|leave") || p.length < (p[0].equals("leave") ? 2 : 3)) {
            log("usage: call <room> MESH|SFU | send <room> <type> [JSON] | leave <room>");
            return;
        }
        Room r = room(String.valueOf(Long.parseLong(p[1])));
        if (p[0].equals("leave")) {
            // As the web app's closing tab: its Janus publisher goes, the others see it inactive and offline.
            Member me = r.members.remove(agentJsid());
            if (me == null) { log("the agent is not in room " + r.id); return; }
            unpublishAgent(r);
            others(r, me, "inactivate_user", me.user);
            others(r, me, "offline", me.user);
            return;
        }
        Member me = agentIn(r);
        if (p[0].equals("call")) {
            String arch = p[2].toUpperCase();
            if (!arch.matches("MESH|SFU")) { log("call <room> MESH|SFU"); return; }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("type", "call");
            body.put("callEventId", UUID.randomUUID().toString());
            body.put("callArchitecture", arch);
            body.put("serverName", data.path("janus").path("serverName").asText());
            body.put("janusAuthToken", data.path("janus").path("authToken").asText());
            body.put("simulcast", false);
            List<String> participants = new ArrayList<>();
            r.members.values().forEach(m -> participants.add(str(m.user.get("participantId"))));
            r.callEvents.put(str(body.get("callEventId")), Map.of("callArchitecture", arch, "participants", participants));
            if (arch.equals("SFU")) r.agentCall = str(body.get("callEventId"));
            for (Waiting w : new ArrayList<>(waiting)) if (r.id.equals(w.room)) served(w, (int) num(me.user.get("userId")));
            others(r, me, "messageReceived", me.user, body);
            return;
        }
        String type = p[2];
        Map<String, Object> body = p.length > 3 ? M.readValue(p[3], LinkedHashMap.class) : new LinkedHashMap<>();
        switch (type) {
            case "message_template" -> { others(r, me, type, body); return; }
            case "occupy_user" -> { others(r, me, type); return; }
            case "position", "cameraFlashOn", "cameraFlashOff" -> body.putIfAbsent("requester", json(me.user));
            case "triggerRemoteAction" -> body.putIfAbsent("requester", me.user);
            case "phonertc_handshake" -> {
                if (str(body.get("data")).contains("\"bye\"")) unpublishAgent(r); // the agent hangs up
            }
            case "chatMessage" -> {
                Map<String, Object> md = map(body.computeIfAbsent("messageData", k -> new LinkedHashMap<>()));
                md.putIfAbsent("messageType", "text");
                md.put("fromUser", me.user);
                md.put("senderType", "AGENT");
                md.put("participantId", me.user.get("participantId"));
                md.putIfAbsent("messageDateString", new SimpleDateFormat("M/d/yy, h:mm a", Locale.US).format(new Date()));
                keepChat(r.id, md, me.user);
            }
            default -> body.putIfAbsent("messageData", new LinkedHashMap<>());
        }
        body.put("type", type);
        others(r, me, "messageReceived", me.user, body);
    }

    static String agentJsid() {
        return "web-agent-" + data.get("consoleAgent").asText();
    }

    /** The console agent's place in the room; it enters as the web app's agent would, and the others see it online. */
    static Member agentIn(Room r) {
        JsonNode a = StubServer.find("agents", "id", data.get("consoleAgent").asText());
        String jsid = agentJsid();
        Member me = r.members.get(jsid);
        if (me != null) return me;
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("room", Long.parseLong(r.id));
        user.put("jalromexSocketId", jsid);
        user.put("companyId", data.get("company").get("id").asInt());
        user.put("participantId", a.get("id").asLong());
        user.put("userId", a.get("id").asLong());
        user.put("socket", "console");
        user.put("participationType", "HOST");
        user.put("firstName", a.get("name").asText());
        user.put("lastName", a.get("surname").asText());
        user.put("fullName", a.get("name").asText() + " " + a.get("surname").asText());
        user.put("deviceType", "WEB");
        me = new Member(null, r.id, user);
        r.members.put(jsid, me);
        others(r, me, "online", user);
        others(r, me, "activate_user", user);
        return me;
    }
    // endregion

    // region Sending
    static void send(SocketIOClient c, String event, Object... args) {
        log("SIO -> " + event + " to " + who(c) + " " + json(args));
        c.sendEvent(event, args);
    }

    static void emit(Member m, String event, Object... args) {
        if (m.client == null) {
            log("AGENT room " + m.room + " <- " + event + " " + json(args));
            if (event.equals("messageReceived") && "phonertc_handshake".equals(map(args[1]).get("type"))) meshAnswer(m, map(args[0]), map(args[1]));
        } else send(m.client, event, args);
    }

    /**
     * The agent's browser answers a mesh offer as WebRTC would: the offer's media sections, sending and
     * receiving, with its own ICE credentials and one loopback host candidate per section.
     */
    static void meshAnswer(Member agent, Map<String, Object> from, Map<String, Object> body) {
        String data = str(body.get("data"));
        if (Boolean.TRUE.equals(body.get("encoded"))) data = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
        Map<String, Object> offer;
        try {
            offer = M.readValue(data, LinkedHashMap.class);
        } catch (Exception e) {
            return;
        }
        if (!"offer".equals(offer.get("type"))) return;
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.currentTimeMillis() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String fingerprint = "a=fingerprint:sha-256 " + String.join(":", Collections.nCopies(32, "AB")) + "\r\n";
        int port = 50000;
        for (String line : str(offer.get("sdp")).split("\r?\n")) {
            if (line.startsWith("a=group:") || line.startsWith("a=msid-semantic")) sdp.append(line).append("\r\n");
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                sdp.append(line).append("\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:agnt\r\na=ice-pwd:agentconsolepassword0000\r\n").append(fingerprint)
                        .append("a=setup:active\r\na=sendrecv\r\na=rtcp-mux\r\na=msid:agent agent-").append(kind)
                        .append("\r\na=candidate:1 1 udp 2122260223 127.0.0.1 ").append(port++).append(" typ host\r\n");
            }
            if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) sdp.append(line).append("\r\n");
        }
        String answer = json(Map.of("type", "answer", "sdp", sdp.toString()));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("type", "phonertc_handshake");
        reply.put("data", Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
        reply.put("encoded", true);
        log("AGENT answers the mesh offer of " + from.get("jalromexSocketId"));
        later.schedule(() -> { synchronized (StubServer.LOCK) { deliver(from, "messageReceived", agent.user, reply); } }, 200, TimeUnit.MILLISECONDS);
    }

    /** To the room's others, never back to the sender. */
    static void others(Room r, Member from, String event, Object... args) {
        if (r == null) return;
        for (Member m : new ArrayList<>(r.members.values()))
            if (m != from && (m.client == null || m.client != from.client)) emit(m, event, args);
    }

    /** To the user named as recipient: a room member by jalromexSocketId (or socket id), or an agent online. */
    static boolean deliver(Map<String, Object> to, String event, Object... args) {
        String jsid = str(to.get("jalromexSocketId")), socket = str(to.get("socket"));
        for (Room r : rooms.values())
            for (Member m : r.members.values())
                if (Objects.equals(jsid, m.user.get("jalromexSocketId")) || (jsid == null && Objects.equals(socket, m.user.get("socket")))) {
                    emit(m, event, args);
                    return true;
                }
        for (Agent ag : agents.values())
            if (jsid != null && jsid.equals(ag.user.get("jalromexSocketId"))) {
                send(ag.client, event, args);
                return true;
            }
        return false;
    }

    static void ack(AckRequest ack, Object value) {
        if (!ack.isAckRequested()) return;
        log("SIO -> ack " + json(value));
        ack.sendAckData(value);
    }
    // endregion

    // region Values
    static String who(SocketIOClient c) {
        return c.get("jsid");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    static String str(Object o) {
        return o == null ? null : o instanceof Number n ? String.valueOf(n.longValue()) : o.toString();
    }

    static long num(Object o) {
        try {
            return o instanceof Number n ? n.longValue() : o == null ? 0 : Long.parseLong(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String json(Object o) {
        try {
            return M.writeValueAsString(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }
    // endregion
}
