// Stand-in for the maker's mobile service REST API (the SDK's mobileServiceEndpoint) and its log service
// (the CLIENT_LOGGER URI: the log socket /rest/logSocket and POST /rest/api/loggers). Serves the paths that
// the SDK calls, and only those, with the shapes its code reads; keeps in memory what the SDK posts and
// reads it back. Netty's HTTP codec (already in the build with netty-socketio) serves it, since the log
// socket is a WebSocket on the same port.
package stub.server;

import static stub.server.StubServer.M;
import static stub.server.StubServer.data;
import static stub.server.StubServer.log;
import static stub.server.StubServer.obj;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.*;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rest extends SimpleChannelInboundHandler<Object> {
    record Resp(int status, String type, byte[] body) {}
    interface Handler { Object handle(Req r, Matcher g) throws Exception; }
    record Route(String method, Pattern path, boolean auth, Handler h) {}

    static final class Req {
        String method, path;
        HttpHeaders headers;
        byte[] body;
        Map<String, Object> claims;
        final StringBuilder stored = new StringBuilder();
        String text() { return new String(body, StandardCharsets.UTF_8).trim(); }
        JsonNode json() throws Exception { return body.length == 0 ? obj() : M.readTree(body); }
        void store(String what, Object value) { stored.append("\n    stored ").append(what).append(": ").append(value); }
    }

    static final class Binary {
        final ObjectNode meta;
        final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        Binary(ObjectNode meta) { this.meta = meta; }
    }

    static final List<Route> routes = new ArrayList<>();
    static final Map<Long, ObjectNode> appointments = new LinkedHashMap<>(), policyLogs = new LinkedHashMap<>(),
            meetingResults = new LinkedHashMap<>(), deviceInfos = new LinkedHashMap<>();
    static final Map<Long, Binary> binaries = new LinkedHashMap<>();
    static final Set<String> approvals = new HashSet<>();
    static final Map<String, ObjectNode> notificationTokens = new LinkedHashMap<>();
    static final Map<String, List<ObjectNode>> kept = new LinkedHashMap<>();

    static void start(int port) throws Exception {
        for (JsonNode a : data.get("appointments")) appointments.put(a.get("id").asLong(), appointment(a));
        routes();
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup(2))
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(256 << 20),
                                new WebSocketServerProtocolHandler("/rest/logSocket", null, true, 1 << 20), new Rest());
                    }
                }).bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).sync();
    }

    static ObjectNode appointment(JsonNode a) {
        ObjectNode o = obj();
        o.put("id", a.get("id").asLong()).put("status", a.get("status").asText())
                .put("expertUserId", a.path("expertUserId").asLong()).put("companyId", data.get("company").get("id").asInt());
        return o;
    }

    static void on(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, Pattern.compile("/rest/api/" + path.replace("{}", "([^/]+)")), auth, h));
    }

    // region Routes
    static void routes() {
        // A: entry and tokens
        on("POST", "runtimeConfigurationRestService/updateLocale", false, (r, g) -> {
            r.store("locale of client " + r.headers.get("x-client-id"), r.text());
            return "";
        });
        on("GET", "tokenService/getTokenWithAccessKey/{}", false, (r, g) -> {
            JsonNode a = StubServer.find("appointments", "accessKey", g.group(1));
            if (a == null) return err(404, "Access key not found");
            JsonNode p = a.get("participant");
            Map<String, Object> c = company();
            c.put("appointmentId", a.get("id").asLong());
            c.put("participantId", p.get("id").asLong());
            StubServer.names(c, p.get("name").asText(), p.get("surname").asText());
            for (String f : new String[] {"email", "phoneNo", "preferredLanguage"}) c.put(f, p.path(f).asText());
            c.put("userRole", "CUSTOMER");
            c.put("userRoleId", 3);
            return StubServer.mint(c);
        });
        on("PUT", "tokenService/getTokenWithApiKey/{}", false, (r, g) -> {
            if (StubServer.find("apiKeys", "key", g.group(1)) == null) return err(404, "API key not found");
            JsonNode b = r.json();
            JsonNode q = b.hasNonNull("queueCode") ? StubServer.queue(b.get("queueCode").asText()) : null;
            if (b.hasNonNull("queueCode") && q == null) return err(400, "Queue not found: " + b.get("queueCode").asText());
            Map<String, Object> c = company();
            long appointmentId = StubServer.newId(), participantId = StubServer.newId();
            c.put("appointmentId", appointmentId);
            c.put("participantId", participantId);
            StubServer.names(c, b.path("firstName").asText("Guest"), b.path("lastName").asText(""));
            for (String f : new String[] {"email", "phoneNo", "productName", "extUrlParam"})
                if (b.hasNonNull(f)) c.put(f, b.get(f).asText());
            c.put("preferredLanguage", language(b.path("preferredLanguage").asText("ENGLISH")));
            if (q != null) {
                c.put("queueCode", q.get("code").asText());
                c.put("queueId", q.get("id").asLong());
            }
            c.put("userRole", "CUSTOMER");
            c.put("userRoleId", 3);
            ObjectNode a = obj().put("id", appointmentId).put("status", "NEW").put("expertUserId", 0)
                    .put("companyId", data.get("company").get("id").asInt());
            appointments.put(appointmentId, a);
            r.store("appointment", a);
            return StubServer.mint(c);
        });
        on("POST", "tokenService/getDataFromJwtToken", false, (r, g) -> {
            Map<String, Object> c = StubServer.verify(r.text());
            return c == null ? err(401, "Invalid token") : c;
        });
        on("POST", "tokenService/isJwtTokenValid", false,
                (r, g) -> StubServer.verify(r.text()) == null ? err(401, "Invalid token") : "true");
        on("PUT", "tokenService/updateTokenToSwitchQueue/{}", true, (r, g) -> {
            JsonNode q = StubServer.queue(g.group(1));
            if (q == null) return err(404, "Queue not found");
            Map<String, Object> c = new LinkedHashMap<>(r.claims);
            c.put("queueCode", q.get("code").asText());
            c.put("queueId", q.get("id").asLong());
            return StubServer.mint(c);
        });
        on("GET", "queueInfoService/{}", true, (r, g) -> {
            JsonNode q = StubServer.queue(g.group(1));
            return q == null ? err(404, "Queue not found") : queueInfo(q);
        });
        on("GET", "hiddenComponents/{}", true, (r, g) -> data.path("hiddenComponents").path(g.group(1)).isArray()
                ? data.get("hiddenComponents").get(g.group(1)) : M.createArrayNode());

        // C: pre-call screens and the agent's queue
        on("POST", "appVersionInfoService/checkAppUpdates", true, (r, g) -> {
            ArrayNode out = M.createArrayNode();
            for (JsonNode app : r.json()) {
                JsonNode v = data.path("appVersions").path(app.path("application").asText());
                String installed = app.path("installedVersion").asText();
                out.addObject().put("application", app.path("application").asText())
                        .put("updateRequired", older(installed, v.path("minimumVersion").asText("0")))
                        .put("updateRecommended", older(installed, v.path("latestVersion").asText("0")));
            }
            return out;
        });
        on("POST", "companyConfigurationService/getConfigurationsByTypeAndCompanyId", true, (r, g) -> {
            JsonNode b = r.json();
            if (b.has("companyId") && b.get("companyId").asLong() != data.get("company").get("id").asLong())
                return err(404, "Company not found");
            JsonNode c = data.get("configurations").get(b.path("configuration").path("type").asText());
            return c == null ? err(404, "Configuration type not found") : c;
        });
        on("GET", "companyConfigurationService/{}", true, (r, g) -> {
            JsonNode c = data.get("configurations").get(g.group(1));
            return c == null ? err(404, "Configuration type not found") : c;
        });
        on("GET", "companyLegalDetailService/getActiveCompanyLegalDetailsOfCompany/{}", true, (r, g) -> {
            ArrayNode out = M.createArrayNode();
            for (JsonNode l : data.get("legalDetails"))
                if (l.path("activated").asBoolean() && l.get("companyId").asText().equals(g.group(1))) out.add(l);
            return out;
        });
        on("POST", "policyLogService/checkPolicyApproval", true, (r, g) -> {
            JsonNode b = r.json();
            return String.valueOf(approvals.contains(b.path("deviceId").asText() + "/" + b.path("companyLegalDetailId").asLong()));
        });
        on("POST", "policyLogService", true, (r, g) -> {
            ObjectNode b = (ObjectNode) r.json();
            b.remove("token");
            b.put("id", StubServer.newId());
            if (!b.has("status")) b.put("status", "SHOWN");
            policyLogs.put(b.get("id").asLong(), b);
            r.store("policy log", b);
            return String.valueOf(b.get("id").asLong());
        });
        on("PUT", "v1/policy-log-(approves|rejects)/{}/{}", true, (r, g) -> {
            ObjectNode l = policyLogs.get(Long.parseLong(g.group(3)));
            if (l == null || !l.path("deviceId").asText().equals(g.group(2))) return err(404, "Policy log not found");
            boolean approved = g.group(1).equals("approves");
            String key = g.group(2) + "/" + l.path("companyLegalDetailId").asLong();
            if (approved) approvals.add(key); else approvals.remove(key);
            l.put("status", approved ? "APPROVED" : "REJECTED");
            r.store("policy log", l);
            return l;
        });
        on("GET", "companySettingsService/getLinkNotificationSettings", true, (r, g) -> data.get("linkNotificationSettings"));
        on("POST", "linkNotificationService", true, (r, g) -> keep(r, "link notification", r.json()));
        on("GET", "appointmentService/{}(/summary)?", true, (r, g) -> {
            ObjectNode a = appointments.get(Long.parseLong(g.group(1)));
            return a == null ? err(404, "Appointment not found") : a;
        });
        on("GET", "queueUserMapService/getQueuesOfLoggedInUser", true, (r, g) -> {
            JsonNode a = StubServer.find("agents", "id", String.valueOf(r.claims.get("userId")));
            if (a == null) return err(403, "Only agents have queues");
            ArrayNode out = M.createArrayNode();
            for (JsonNode code : a.get("queues")) out.add(queueInfo(StubServer.queue(code.asText())));
            return out;
        });
        on("POST", "agent-sub-statuses/search", true, (r, g) -> {
            JsonNode b = r.json();
            Set<String> languages = new HashSet<>();
            for (JsonNode l : b.path("field").path("languageTypes")) languages.add(l.asText());
            List<JsonNode> all = new ArrayList<>();
            for (JsonNode s : data.get("subStatuses"))
                if (languages.isEmpty() || languages.contains(s.get("languageType").asText())) all.add(s);
            int size = Math.max(1, b.path("numberOfRecords").asInt(20)), page = b.path("startIndex").asInt(0);
            ObjectNode out = obj();
            ArrayNode content = out.putArray("content");
            all.stream().skip((long) page * size).limit(size).forEach(content::add);
            out.put("first", page == 0).put("last", (long) (page + 1) * size >= all.size()).put("empty", content.isEmpty())
                    .put("number", page).put("size", size).put("totalElements", all.size());
            return out;
        });

        // D: the call
        on("POST", "appointmentDeviceInfoService", true, (r, g) -> {
            ObjectNode b = (ObjectNode) r.json();
            b.put("id", StubServer.newId());
            deviceInfos.put(b.get("id").asLong(), b);
            r.store("device info", b);
            return b;
        });
        on("GET", "v1/coturn-credentials", true, (r, g) -> data.get("turn"));
        on("POST", "meetingResultService", true, (r, g) -> {
            ObjectNode b = (ObjectNode) r.json();
            ObjectNode m = b.hasNonNull("id") ? meetingResults.get(b.get("id").asLong()) : null;
            if (m == null) {
                m = obj().put("id", StubServer.newId()).put("participationType", "PARTICIPANT");
                meetingResults.put(m.get("id").asLong(), m);
            }
            b.remove("id");
            m.setAll(b);
            r.store("meeting result", m);
            return m;
        });
        on("DELETE", "redisSignalService/(deleteUser|deleteCallEvent|deleteSubscriberSession|deletePublisherSession)/{}/{}/{}", true,
                (r, g) -> Signal.delete(r, g.group(1), g.group(3), g.group(4)));
        on("DELETE", "redisSignalService/(deleteRoom|deleteAgentInfo)/{}/{}", true,
                (r, g) -> Signal.delete(r, g.group(1), g.group(3), null));

        // E: feedback, chat, files, agent service, push, logging
        on("POST", "surveyResultService", true, (r, g) -> keep(r, "survey", r.json()));
        on("GET", "chatMessageService/appointment/{}", true, (r, g) -> Signal.history(g.group(1)));
        on("GET", "fileService/chunkSize", true, (r, g) -> String.valueOf(data.get("chunkSize").asInt()));
        on("POST", "appointmentBinaryService", true, (r, g) -> {
            JsonNode b = r.json();
            long id = StubServer.newId();
            ObjectNode meta = obj().put("id", id).put("appointmentId", b.path("appointmentId").asLong())
                    .put("fileType", b.path("binaryType").asText("DOCUMENT"))
                    .put("contentType", b.path("contentType").asText("application/octet-stream"))
                    .put("fileName", b.path("fileName").asText("file"));
            // A plain name: the SDK saves a download under its blob name in the app's files directory.
            meta.put("blobName", "appointment-" + meta.get("appointmentId").asLong() + "-" + id + "-" + meta.get("fileName").asText());
            binaries.put(id, new Binary(meta));
            r.store("binary record", meta);
            return meta;
        });
        on("PUT", "v1/media-records/record/{}", true, (r, g) -> {
            JsonNode b = r.json();
            Binary bin = binaries.get(b.path("appointmentBinaryId").asLong());
            if (bin == null) return err(404, "Binary record not found");
            byte[] chunk = Base64.getMimeDecoder().decode(b.path("chunk").asText());
            bin.chunks.put(b.path("chunkId").asInt(), chunk);
            int remaining = b.path("remainingChunkCount").asInt();
            if (remaining <= 1) bin.meta.put("size", bytes(bin).length);
            r.store("chunk " + b.path("chunkId").asInt() + " of binary " + bin.meta.get("id"), chunk.length + " bytes, "
                    + (remaining - 1) + " to come (" + b.path("contentName").asText() + ")");
            return obj().put("appointmentBinaryId", bin.meta.get("id").asLong()).put("chunkId", b.path("chunkId").asInt());
        });
        on("GET", "fileService/withoutDownload/{}", true, (r, g) -> {
            Binary bin = binaries.get(Long.parseLong(g.group(1)));
            return bin == null ? err(404, "File not found") : bin.meta;
        });
        on("GET", "storageService/v2/{}", true, (r, g) -> {
            Binary bin = binaries.get(Long.parseLong(g.group(1)));
            if (bin == null || bin.chunks.isEmpty()) return err(404, "File not found");
            // Media as their own type; documents as a storage download (the SDK reads any other type as text).
            String type = bin.meta.get("contentType").asText();
            return new Resp(200, type.matches("(image|video|audio)/.*") ? type : "application/octet-stream", bytes(bin));
        });
        on("POST", "notificationDeviceTokenService", true, (r, g) -> {
            ObjectNode b = (ObjectNode) r.json();
            if (b.hasNonNull("oldRegularNotificationToken")) notificationTokens.remove(b.get("oldRegularNotificationToken").asText());
            b.put("id", StubServer.newId()).put("user", String.valueOf(r.claims.getOrDefault("userId", r.claims.get("participantId"))));
            notificationTokens.put(b.path("regularNotificationToken").asText(), b);
            r.store("notification device token", b);
            return b;
        });
        on("POST", "userDeviceDetailService/createUserDeviceDetail", true, (r, g) -> keep(r, "user device detail", r.json()));
        on("POST", "loggers", true, (r, g) -> {
            logRecord("POST", r.json());
            return "";
        });
    }
    // endregion

    // region Helpers
    static Map<String, Object> company() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("companyId", data.get("company").get("id").asInt());
        c.put("companyType", data.get("company").get("type").asText());
        return c;
    }

    static ObjectNode queueInfo(JsonNode q) {
        return obj().put("id", q.get("id").asLong()).put("queueName", q.get("name").asText())
                .put("queueCode", q.get("code").asText()).put("clientLength", Signal.waitingIn(q.get("id").asLong()));
    }

    static String language(String name) {
        return switch (name) {
            case "TURKISH" -> "tr";
            case "SPANISH" -> "es";
            case "ROMANIAN" -> "ro";
            case "ARABIC" -> "ar";
            default -> "en";
        };
    }

    static boolean older(String installed, String wanted) {
        String[] a = installed.split("\\."), b = wanted.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static ObjectNode keep(Req r, String what, JsonNode body) {
        ObjectNode b = (ObjectNode) body;
        b.put("id", StubServer.newId());
        kept.computeIfAbsent(what, k -> new ArrayList<>()).add(b);
        r.store(what, b);
        return b;
    }

    static byte[] bytes(Binary bin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bin.chunks.values().forEach(out::writeBytes);
        return out.toByteArray();
    }

    static Resp err(int status, String message) {
        try {
            return new Resp(status, "application/json", M.writeValueAsBytes(obj().put("errorMessage", message).put("errorCode", status)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void logRecord(String via, JsonNode rec) {
        String msg = rec.path("message").asText();
        if (rec.path("encoded").asBoolean())
            try {
                msg = new String(Base64.getDecoder().decode(msg), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) { }
        log("LOG (" + via + ") level " + rec.path("level").asInt() + " appointment " + rec.path("appointmentId").asText()
                + " participant " + rec.path("participantId").asText() + " #" + rec.path("order").asText() + ": " + msg);
    }
    // endregion

    // region Netty
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof TextWebSocketFrame f) {
            String text = f.text();
            int start = text.indexOf("\n\n"), end = text.lastIndexOf('\u0000');
            logRecord("socket", M.readTree(text.substring(start < 0 ? 0 : start + 2, end < 0 ? text.length() : end)));
            return;
        }
        if (!(msg instanceof FullHttpRequest http)) return;
        Req r = new Req();
        r.method = http.method().name();
        r.path = new QueryStringDecoder(http.uri()).path();
        r.headers = http.headers();
        r.body = ByteBufUtil.getBytes(http.content());
        Resp resp;
        synchronized (StubServer.LOCK) {
            resp = handle(r);
        }
        log("REST " + r.method + " " + r.path + " -> " + resp.status + r.stored);
        FullHttpResponse out = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(resp.status),
                Unpooled.wrappedBuffer(resp.body));
        out.headers().set(HttpHeaderNames.CONTENT_TYPE, resp.type).setInt(HttpHeaderNames.CONTENT_LENGTH, resp.body.length);
        boolean keepAlive = HttpUtil.isKeepAlive(http);
        HttpUtil.setKeepAlive(out, keepAlive);
        var written = ctx.writeAndFlush(out);
        if (!keepAlive) written.addListener(ChannelFutureListener.CLOSE);
    }

    static Resp handle(Req r) {
        try {
            for (Route route : routes) {
                Matcher g = route.path.matcher(r.path);
                if (!route.method.equals(r.method) || !g.matches()) continue;
                if (route.auth) {
                    String h = r.headers.get("Authorization", r.headers.get("Auth"));
                    r.claims = StubServer.verify(h);
                    if (r.claims == null) return err(401, h == null ? "Missing token" : "Invalid token");
                }
                Object o = route.h.handle(r, g);
                if (o instanceof Resp resp) return resp;
                if (o instanceof String s) return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
                return new Resp(200, "application/json", M.writeValueAsBytes(o));
            }
            return err(404, "No such path: " + r.method + " " + r.path);
        } catch (Exception e) {
            return err(400, "Bad request: " + e);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete hc) {
            boolean ok = StubServer.verify(hc.requestHeaders().get("Auth-Token")) != null;
            log("REST GET /rest/logSocket -> 101" + (ok ? "" : ", closed: missing or bad Auth-Token"));
            if (!ok) ctx.writeAndFlush(new CloseWebSocketFrame(1008, "Invalid token")).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }
    // endregion
}
