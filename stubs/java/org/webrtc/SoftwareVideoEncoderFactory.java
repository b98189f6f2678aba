// Stand-in for org.webrtc.SoftwareVideoEncoderFactory (WebRTC's Android SDK): names the video codecs this
// side can send; the stand-in offers them in its SDP. It encodes nothing.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class SoftwareVideoEncoderFactory {
    public SoftwareVideoEncoderFactory() {
    }

    List<String> codecNames() {
        return Arrays.asList("VP8", "VP9");
    }
}
