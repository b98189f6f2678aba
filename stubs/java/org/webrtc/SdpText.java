// Part of the org.webrtc stand-in (not a WebRTC class): reads an SDP text (RFC 8866) into its session lines
// and media sections, so that PeerConnection can check a description it is given and answer an offer.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SdpText {
    static final class Section {
        final String kind;
        final int port;
        final String proto;
        final List<String> formats;
        final List<String> lines = new ArrayList<>();
        final int index;

        Section(int index, String mLine) {
            this.index = index;
            String[] parts = mLine.substring(2).trim().split(" +");
            if (parts.length < 4) {
                throw new IllegalArgumentException("Invalid m= line: " + mLine);
            }
            this.kind = parts[0];
            try {
                this.port = Integer.parseInt(parts[1].split("/")[0]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid port in m= line: " + mLine);
            }
            this.proto = parts[2];
            this.formats = new ArrayList<>();
            for (int i = 3; i < parts.length; i++) {
                formats.add(parts[i]);
            }
        }

        /** Values of the a=name:value (or a=name) lines of this section, in order. */
        List<String> attributes(String name) {
            List<String> values = new ArrayList<>();
            for (String line : lines) {
                if (line.equals("a=" + name)) {
                    values.add("");
                } else if (line.startsWith("a=" + name + ":")) {
                    values.add(line.substring(name.length() + 3));
                }
            }
            return values;
        }

        String attribute(String name) {
            List<String> values = attributes(name);
            return values.isEmpty() ? null : values.get(0);
        }

        String mid() {
            return attribute("mid");
        }

        boolean rejected() {
            return port == 0;
        }

        String direction() {
            for (String line : lines) {
                switch (line) {
                    case "a=sendrecv":
                        return "sendrecv";
                    case "a=sendonly":
                        return "sendonly";
                    case "a=recvonly":
                        return "recvonly";
                    case "a=inactive":
                        return "inactive";
                    default:
                        break;
                }
            }
            return "sendrecv";
        }

        boolean sends() {
            String direction = direction();
            return !rejected() && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }

        /** Payload type to "name/clock[/channels]", from the a=rtpmap lines. */
        Map<String, String> rtpmap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String value : attributes("rtpmap")) {
                int space = value.indexOf(' ');
                if (space > 0) {
                    map.put(value.substring(0, space), value.substring(space + 1).trim());
                }
            }
            return map;
        }

        /** The payload type that an rtx payload type repeats (its fmtp apt=), or null. */
        String rtxOf(String payloadType) {
            for (String value : attributes("fmtp")) {
                if (value.startsWith(payloadType + " ")) {
                    for (String parameter : value.substring(payloadType.length() + 1).split(";")) {
                        String trimmed = parameter.trim();
                        if (trimmed.startsWith("apt=")) {
                            return trimmed.substring(4);
                        }
                    }
                }
            }
            return null;
        }

        /** [stream ids..., track id] from a=msid, or else from an a=ssrc msid attribute; null if neither. */
        String[] msid() {
            List<String> values = attributes("msid");
            List<String> streams = new ArrayList<>();
            String track = null;
            for (String value : values) {
                String[] parts = value.trim().split(" +");
                streams.add(parts[0]);
                if (parts.length > 1) {
                    track = parts[1];
                }
            }
            if (values.isEmpty()) {
                for (String value : attributes("ssrc")) {
                    int at = value.indexOf(" msid:");
                    if (at > 0) {
                        String[] parts = value.substring(at + 6).trim().split(" +");
                        streams.add(parts[0]);
                        if (parts.length > 1) {
                            track = parts[1];
                        }
                        break;
                    }
                }
            }
            if (streams.isEmpty()) {
                return null;
            }
            List<String> result = new ArrayList<>(streams);
            result.add(track);
            return result.toArray(new String[0]);
        }

        /** The first a=ssrc of this section, or null. */
        Long firstSsrc() {
            for (String value : attributes("ssrc")) {
                try {
                    return Long.parseLong(value.split(" ")[0]);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
    }

    final List<String> sessionLines = new ArrayList<>();
    final List<Section> sections = new ArrayList<>();

    private SdpText() {
    }

    /** Reads the text; throws IllegalArgumentException when it is not a well-formed SDP. */
    static SdpText parse(String sdp) {
        if (sdp == null || sdp.isEmpty()) {
            throw new IllegalArgumentException("Empty SDP");
        }
        SdpText text = new SdpText();
        Section current = null;
        String[] lines = sdp.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=' || line.charAt(0) < 'a' || line.charAt(0) > 'z') {
                throw new IllegalArgumentException("Invalid SDP line: " + line);
            }
            if (i == 0 && !line.equals("v=0")) {
                throw new IllegalArgumentException("SDP must start with v=0");
            }
            if (line.startsWith("m=")) {
                current = new Section(text.sections.size(), line);
                text.sections.add(current);
            } else if (current == null) {
                text.sessionLines.add(line);
            } else {
                current.lines.add(line);
            }
        }
        for (String required : new String[] {"o=", "s=", "t="}) {
            boolean found = false;
            for (String line : text.sessionLines) {
                found |= line.startsWith(required);
            }
            if (!found) {
                throw new IllegalArgumentException("SDP has no " + required + " line");
            }
        }
        for (Section section : text.sections) {
            if (section.rejected()) {
                continue;
            }
            if (text.attribute(section, "ice-ufrag") == null || text.attribute(section, "ice-pwd") == null) {
                throw new IllegalArgumentException("Called with SDP without ice-ufrag and ice-pwd.");
            }
            if (text.attribute(section, "fingerprint") == null) {
                throw new IllegalArgumentException("Called with SDP without DTLS fingerprint.");
            }
        }
        return text;
    }

    /** A media-level attribute, or the session-level one when the section has none. */
    String attribute(Section section, String name) {
        String value = section.attribute(name);
        if (value != null) {
            return value;
        }
        for (String line : sessionLines) {
            if (line.startsWith("a=" + name + ":")) {
                return line.substring(name.length() + 3);
            }
        }
        return null;
    }

    List<String> bundleMids() {
        List<String> mids = new ArrayList<>();
        for (String line : sessionLines) {
            if (line.startsWith("a=group:BUNDLE")) {
                for (String mid : line.substring("a=group:BUNDLE".length()).trim().split(" +")) {
                    if (!mid.isEmpty()) {
                        mids.add(mid);
                    }
                }
            }
        }
        return mids;
    }

    Section sectionByMid(String mid) {
        for (Section section : sections) {
            if (mid != null && mid.equals(section.mid())) {
                return section;
            }
        }
        return null;
    }
}
