// Stand-in for the maker's mobile service and signalling servers, which can't be had: starts the REST
// replacement (Rest.java, mobileServiceEndpoint) and the socket.io replacement (Signal.java,
// SIGNAL_SERVER_URL), loads the seed data (data.json: what the maker's admin would enter), mints and checks
// the JWTs, and reads an agent's commands on stdin (the agents' web app is not here). Written from the SDK's
// calls (../shared/server-contract.md and the code that reads them).
package stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServer {
    static final ObjectMapper M = new ObjectMapper();
    /** Both servers change the state below under this lock only. */
    static final Object LOCK = new Object();
    static JsonNode data;
    static String janusUrl = "http://localhost:8088/janus", janusHost = "localhost:8989";
    static int restPort = 8090, signalPort = 8091;
    static long nextId = 1000;

    public static void main(String[] args) throws Exception {
        String dataFile = Path.of(System.getProperty("stub.dir", "stubs/server"), "data.json").toString();
        for (String a : args) {
            String[] kv = a.split("=", 2);
            switch (kv[0]) {
                case "rest" -> restPort = Integer.parseInt(kv[1]);
                case "signal" -> signalPort = Integer.parseInt(kv[1]);
                case "janus" -> janusUrl = kv[1];
                case "janusHost" -> janusHost = kv[1];
                case "data" -> dataFile = kv[1];
                default -> throw new IllegalArgumentException("unknown argument " + a + " (rest= signal= janus= janusHost= data=)");
            }
        }
        data = M.readTree(Files.readString(Path.of(dataFile))
                .replace("{restPort}", String.valueOf(restPort)).replace("{signalPort}", String.valueOf(signalPort))
                .replace("{janusHost}", janusHost).replace("{janusPort}", janusHost.replaceAll(".*:", "")));
        Rest.start(restPort);
        Signal.start(signalPort);
        log("REST on http://localhost:" + restPort + ", socket.io on http://localhost:" + signalPort
                + ", Janus admin " + janusUrl + ", data " + dataFile);
        for (JsonNode a : data.get("agents")) System.out.println("agent " + a.get("id") + " (" + a.get("name").asText() + " "
                + a.get("surname").asText() + ", queues " + a.get("queues") + ") token: " + mint(agentClaims(a)));
        log("console: call <room> MESH|SFU | send <room> <type> [JSON] | leave <room>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                synchronized (LOCK) { Signal.console(line.trim()); }
            } catch (Exception e) {
                log("console: " + e);
            }
        }
    }

    static void log(String s) {
        System.out.println(s.length() > 600 ? s.substring(0, 600) + "..." : s);
    }

    static long newId() {
        synchronized (LOCK) { return ++nextId; }
    }

    // region Seed data
    static JsonNode find(String list, String field, String value) {
        for (JsonNode n : data.get(list)) if (n.path(field).asText().equals(value)) return n;
        return null;
    }

    static JsonNode queue(String codeOrId) {
        JsonNode q = find("queues", "code", codeOrId);
        return q != null ? q : find("queues", "id", codeOrId);
    }

    static Map<String, Object> agentClaims(JsonNode a) {
        JsonNode c = data.get("company");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", a.get("id").asLong());
        m.put("participantId", a.get("id").asLong());
        m.put("appointmentId", 0);
        m.put("companyId", c.get("id").asInt());
        m.put("companyType", c.get("type").asText());
        names(m, a.get("name").asText(), a.get("surname").asText());
        m.put("email", a.path("email").asText());
        m.put("userRole", "AGENT");
        m.put("userRoleId", 2);
        m.put("preferredLanguage", "en");
        return m;
    }

    static void names(Map<String, Object> m, String first, String last) {
        m.put("firstName", first);
        m.put("lastName", last);
        m.put("name", first);
        m.put("surname", last);
        m.put("fullName", (first + " " + last).trim());
    }
    // endregion

    // region JWT (HS256, signed with the seed data's secret)
    static String mint(Map<String, Object> claims) {
        try {
            long now = System.currentTimeMillis() / 1000;
            Map<String, Object> c = new LinkedHashMap<>(claims);
            c.put("iat", now);
            c.put("exp", now + data.path("tokenHours").asLong(720) * 3600);
            Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
            String body = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + b.encodeToString(M.writeValueAsBytes(c));
            return body + "." + b.encodeToString(sign(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token's claims, or null when it is missing, malformed, badly signed or expired. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> verify(String token) {
        try {
            if (token == null) return null;
            token = token.trim();
            if (token.startsWith("Bearer ")) token = token.substring(7).trim();
            String[] p = token.split("\\.");
            if (p.length != 3) return null;
            byte[] sig = Base64.getUrlDecoder().decode(p[2]);
            if (!MessageDigest.isEqual(sig, sign(p[0] + "." + p[1]))) return null;
            Map<String, Object> c = M.readValue(Base64.getUrlDecoder().decode(p[1]), HashMap.class);
            if (((Number) c.get("exp")).longValue() < System.currentTimeMillis() / 1000) return null;
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] sign(String s) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(data.get("secret").asText().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }
    // endregion

    static ObjectNode obj() {
        return M.createObjectNode();
    }
}
