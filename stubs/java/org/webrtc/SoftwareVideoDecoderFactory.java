// Stand-in for org.webrtc.SoftwareVideoDecoderFactory (WebRTC's Android SDK): names the video codecs this
// side can receive; the stand-in accepts them in its SDP answers. It decodes nothing.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

public class SoftwareVideoDecoderFactory {
    public SoftwareVideoDecoderFactory() {
    }

    List<String> codecNames() {
        return Arrays.asList("VP8", "VP9");
    }
}
