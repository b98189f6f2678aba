// Stand-in for org.webrtc.EglBase (WebRTC's Android SDK): an EGL context holder. This stand-in draws
// nothing, so its context is a plain token shared by renderers and capture helpers.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    // EGL_RED_SIZE 8, EGL_GREEN_SIZE 8, EGL_BLUE_SIZE 8, EGL_NONE
    public static final int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3038};

    private final int[] configAttributes;
    private final Context context = new Context() {
    };

    private EglBase(int[] configAttributes) {
        this.configAttributes = configAttributes.clone();
    }

    public static EglBase createEgl14(int[] configAttributes) {
        return new EglBase(configAttributes);
    }

    public static EglBase createEgl10(int[] configAttributes) {
        return new EglBase(configAttributes);
    }

    public Context getEglBaseContext() {
        return context;
    }
}
