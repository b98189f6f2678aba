// Stand-in for org.webrtc.CameraEnumerationAndroid (WebRTC's Android SDK): the capture formats a camera
// offers.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        /** Frame rates in thousandths of a frame per second, as WebRTC gives them. */
        public static class FramerateRange {
            public final int min;
            public final int max;

            FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        /** Bytes of one NV21 frame (12 bits a pixel) in this format. */
        public int frameSize() {
            return width * height * 3 / 2;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@[" + framerate.min + ":" + framerate.max + "]";
        }
    }
}
