/*
 * Receives the results of creating and applying the local session description for one RtcSession.
 * When the session config enables simulcast, the created SDP is rewritten before it is applied, so
 * that its video section announces three layers, each paired with a retransmission SSRC. The
 * unmodified description is kept so there is one fallback if the rewritten one is rejected. Once a
 * description is applied it goes to the session callbacks, and a non-initiating session that
 * already has a remote description then creates an answer.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver implements SdpObserver {
    public final RtcSession session;
    /**
     * Set when the applied description came from mungeSdpForSimulcast; together with retried it
     * limits onSetFailure to one fallback.
     */
    public boolean munged;
    public boolean retried;
    /**
     * The description exactly as created, before munging, reapplied by onSetFailure.
     */
    public SessionDescription localDescription;

    public LocalSdpObserver(RtcSession session) {
        this.session = session;
        this.munged = false;
        this.retried = false;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        LogService.info("LocalSdpObserver", "onCreateSuccess, type: " + sessionDescription.type + ", description: " + sessionDescription.description);
        this.localDescription = sessionDescription;
        SessionDescription.Type type = sessionDescription.type;
        String sdp = sessionDescription.description;
        if (this.session.config.simulcast) {
            sdp = mungeSdpForSimulcast(sdp);
            this.munged = true;
            EventLogger.log("Munged SDP for simulcast:", sdp, "LocalSdpObserver");
        }
        SessionDescription newSessionDescription = new SessionDescription(type, sdp);
        this.session.peerConnection.setLocalDescription(this.session.localObserver, newSessionDescription);
        this.session.callbacks.getClass();
    }

    @Override
    public void onSetSuccess() {
        LogService.info("LocalSdpObserver", "onSetSuccess");
        if (this.session.peerConnection == null) {
            return;
        }
        // The description is read back from the peer connection rather than taken from
        // onCreateSuccess.
        SessionDescription localSessionDescription = this.session.peerConnection.getLocalDescription();
        this.session.callbacks.onSessionDescription(this.session.sessionKey, localSessionDescription);
        // The peer connection is checked again because the callback above runs first; only the
        // non-initiating side creates an answer, and only once a remote description exists.
        if (
            this.session.peerConnection != null
                && this.session.peerConnection.getRemoteDescription() != null
                && !this.session.config.isInitiator
        ) {
            RtcSession.createAnswer(this.session);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        LogHelper.logError("onCreateFailure: ", error, "LocalSdpObserver");
        this.session.callbacks.getClass();
    }

    @Override
    public void onSetFailure(String error) {
        LogHelper.logError("onSetFailure: ", error, "LocalSdpObserver");
        // Fall back to the original description once if the munged one was rejected
        if (this.munged && !this.retried) {
            // retried is set first so that if the fallback also fails and comes back here, it is
            // not retried again.
            this.retried = true;
            this.session.peerConnection.setLocalDescription(this.session.localObserver, this.localDescription);
        }
        this.session.callbacks.getClass();
    }

    /**
     * Adds a SIM ssrc-group of three video SSRCs, each tied by an FID group to a retransmission
     * SSRC. The primary SSRC comes from an existing FID group, or else from the first a=ssrc line
     * of the video section. Its a=ssrc lines are removed and rewritten for all layers with the
     * same cname, msid, mslabel and label. The input is returned unchanged on an exception, an
     * existing SIM group or no video SSRC.
     */
    public static String mungeSdpForSimulcast(String sdp) {
        String str;
        try {
            // String.split drops trailing empty strings, so the input's final CRLF is lost here
            // and restored at the end.
            String[] arr = sdp.split("\r\n");
            List<String> lines = new LinkedList<>(Arrays.asList(arr));
            // Slot 0 holds the primary SSRC, with -1 meaning not found; slots 1 and 2 are added
            // later for the extra layers.
            List<Long> videoSSRC = new LinkedList<>(Collections.singletonList(-1L));
            List<Long> rtxSSRC = new LinkedList<>(Collections.singletonList(-1L));
            // Becomes the position of the first m= line after the video SSRC is found, where new
            // lines are inserted; -1 means insert at the end.
            int index = -1;
            String cname = null;
            String msid = null;
            String mslabel = null;
            String label = null;
            boolean foundVideo =false;
            for (int i=0; i < lines.size(); i++) {
                Pattern p = Pattern.compile("m=(\\w+) *");
                Matcher m = p.matcher(lines.get(i));
                boolean b = m.find();
                // An m= line either opens the video section or, once an SSRC is known, ends the
                // scan and becomes the insertion point; a second video m= line ends it too.
                if (b) {
                    if ("video".equals(m.group(1))) {
                        if (videoSSRC.get(0) >= 0) {
                            index = i;
                            break;
                        }
                        foundVideo = true;
                    }
                    else if (videoSSRC.get(0) > -1) {
                        index = i;
                        break;
                    }
                    continue;
                }
                if (foundVideo) {
                    Pattern simPattern = Pattern.compile("a=ssrc-group:SIM (\\d+) (\\d+) (\\d+)");
                    m = simPattern.matcher(lines.get(i));
                    b = m.find();
                    if (b) {
                        LogService.warning("LocalSdpObserver", "The SDP already contains a SIM attribute, munging will be skipped");
                        return sdp;
                    }
                    Pattern fidPattern = Pattern.compile("a=ssrc-group:FID (\\d+) (\\d+)");
                    m = fidPattern.matcher(lines.get(i));
                    b = m.find();
                    // For a=ssrc-group:FID 111 222, 111 becomes the video SSRC and 222 the
                    // retransmission SSRC. The group line is removed because new FID lines are
                    // written later. i is decremented after each removal so the line that moves
                    // into slot i is not skipped.
                    if (b) {
                        videoSSRC.set(0, Long.parseLong(m.group(1)));
                        rtxSSRC.set(0, Long.parseLong(m.group(2)));
                        lines.remove(i);
                        i--;
                    }
                    else {
                        // Until an FID group is seen the SSRCs are -1, so these patterns do not
                        // match ordinary lines. After that, each attribute value of the video SSRC
                        // is remembered, keeping the earlier value on no match. Lines starting
                        // with either SSRC are removed.
                        if (videoSSRC.get(0) != null) {
                            Pattern cnamePattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " cname:(.+)");
                            m = cnamePattern.matcher(lines.get(i));
                            cname = m.find() ? m.group(1) : cname;

                            Pattern msidPattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " msid:(.+)");
                            m = msidPattern.matcher(lines.get(i));
                            msid = m.find() ? m.group(1) : msid;

                            Pattern mslabelPattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " mslabel:(.+)");
                            m = mslabelPattern.matcher(lines.get(i));
                            mslabel = m.find() ? m.group(1) : mslabel;

                            Pattern labelPattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " label:(.+)");
                            m = labelPattern.matcher(lines.get(i));
                            label = m.find() ? m.group(1) : label;
                            str = lines.get(i);
                            if (str.indexOf("a=ssrc:" + rtxSSRC.get(0)) == 0) {
                                lines.remove(i);
                                i--;
                                continue;
                            }
                            else {
                                str = lines.get(i);
                                if (str.indexOf("a=ssrc:" + videoSSRC.get(0)) == 0) {
                                    lines.remove(i);
                                    i--;
                                    continue;
                                }
                            }
                        }
                        str = lines.get(i);
                        if (str.length() == 0) {
                            lines.remove(i);
                            i--;
                        }
                    }
                }
            }
            // No FID group was found, so the lines are scanned again from the top, and the first
            // a=ssrc line inside the video section supplies the video SSRC.
            if (videoSSRC.get(0) < 0) {
                foundVideo = false;
                for (int i=0; i < lines.size(); i++) {
                    Pattern p = Pattern.compile("m=(\\w+) *");
                    Matcher m = p.matcher(lines.get(i));
                    boolean b = m.find();
                    // Non-video m= lines before the SSRC is found are skipped; the first m= line
                    // after it, video or not, becomes the insertion point.
                    if (b) {
                        if ("video".equals(m.group(1))) {
                            if (videoSSRC.get(0) < 0) {
                                foundVideo = true;
                                continue;
                            }
                        }
                        else if (videoSSRC.get(0) <= -1) {
                            continue;
                        }
                        index = i;
                        break;
                    }
                    if (foundVideo) {
                        if (videoSSRC.get(0) < 0) {
                            Pattern ssrcPattern = Pattern.compile("a=ssrc:(\\d+) .*");
                            m = ssrcPattern.matcher(lines.get(i));
                            boolean b1 = m.find();
                            if (b1) {
                                videoSSRC.set(0, Long.valueOf(m.group(1)));
                                lines.remove(i);
                                i--;
                                continue;
                            }
                        }
                        else {
                            Pattern cnamePattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " cname:(.+)");
                            m = cnamePattern.matcher(lines.get(i));
                            cname = m.find() ? m.group(1) : cname;

                            Pattern msidPattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " msid:(.+)");
                            m = msidPattern.matcher(lines.get(i));
                            msid = m.find() ? m.group(1) : msid;

                            Pattern mslabelPattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " mslabel:(.+)");
                            m = mslabelPattern.matcher(lines.get(i));
                            mslabel = m.find() ? m.group(1) : mslabel;

                            Pattern labelPattern = Pattern.compile("a=ssrc:" + videoSSRC.get(0) + " label:(.+)");
                            m = labelPattern.matcher(lines.get(i));
                            label = m.find() ? m.group(1) : label;
                            str = lines.get(i);
                            if (str.indexOf("a=ssrc:" + rtxSSRC.get(0)) == 0) {
                                lines.remove(i);
                                i--;
                                continue;
                            }
                            else {
                                str = lines.get(i);
                                if (str.indexOf("a=ssrc:" + videoSSRC.get(0)) == 0) {
                                    lines.remove(i);
                                    i--;
                                    continue;
                                }
                            }
                        }
                        str = lines.get(i);
                        if (str.length() == 0) {
                            lines.remove(i);
                            i--;
                        }
                    }
                }
            }
            if (videoSSRC.get(0) < 0) {
                LogService.warning("LocalSdpObserver", "Couldn't find the video SSRC, simulcasting NOT enabled");
                return sdp;
            }
            if (index < 0) {
                index = lines.size();
            }
            // Math.random() times 4294967295, floored, gives a whole number from 0 to 4294967294,
            // within the unsigned 32-bit SSRC range; inserting at 1 and 2 leaves the found SSRC in
            // slot 0.
            videoSSRC.add(1, (long) Math.floor(Math.random() * 4294967295.0));
            videoSSRC.add(2, (long) Math.floor(Math.random() * 4294967295.0));
            rtxSSRC.add(1, (long) Math.floor(Math.random() * 4294967295.0));
            rtxSSRC.add(2, (long) Math.floor(Math.random() * 4294967295.0));
            // For each layer the video SSRC lines come first and then the retransmission lines,
            // each in cname, msid, mslabel, label order; attributes never seen are omitted.
            for (int i = 0; i < videoSSRC.size(); ++i) {
                if (cname != null) {
                    lines.add(index, "a=ssrc:" + videoSSRC.get(i) + " cname:" + cname);
                    index += 1;
                }
                if (msid != null) {
                    lines.add(index, "a=ssrc:" + videoSSRC.get(i) + " msid:" + msid);
                    index += 1;
                }
                if (mslabel != null) {
                    lines.add(index, "a=ssrc:" + videoSSRC.get(i) + " mslabel:" + mslabel);
                    index += 1;
                }
                if (label != null) {
                    lines.add(index, "a=ssrc:" + videoSSRC.get(i) + " label:" + label);
                    index += 1;
                }
                if (cname != null) {
                    lines.add(index, "a=ssrc:" + rtxSSRC.get(i) + " cname:" + cname);
                    index += 1;
                }
                if (msid != null) {
                    lines.add(index, "a=ssrc:" + rtxSSRC.get(i) + " msid:" + msid);
                    index += 1;
                }
                if (mslabel != null) {
                    lines.add(index, "a=ssrc:" + rtxSSRC.get(i) + " mslabel:" + mslabel);
                    index += 1;
                }
                if (label != null) {
                    lines.add(index, "a=ssrc:" + rtxSSRC.get(i) + " label:" + label);
                    index += 1;
                }
            }
            // Each insert at the same index pushes the previous one down, so the final order is
            // SIM, then FID for layers 0, 1 and 2, after the a=ssrc lines.
            lines.add(index, "a=ssrc-group:FID " + videoSSRC.get(2) + " " + rtxSSRC.get(2));
            lines.add(index, "a=ssrc-group:FID " + videoSSRC.get(1) + " " + rtxSSRC.get(1));
            lines.add(index, "a=ssrc-group:FID " + videoSSRC.get(0) + " " + rtxSSRC.get(0));
            lines.add(index, "a=ssrc-group:SIM " + videoSSRC.get(0) + " " + videoSSRC.get(1) + " " + videoSSRC.get(2));
            str = String.join("\r\n", lines);
            if (!str.endsWith("\r\n")) {
                return str + "\r\n";
            }
        } catch (Exception e) {
            LogService.error("LocalSdpObserver", "mungeSdpForSimulcast error: ", e);
            return sdp;
        }
        // Reached only when the joined text already ends with CRLF.
        return str;
    }
}
