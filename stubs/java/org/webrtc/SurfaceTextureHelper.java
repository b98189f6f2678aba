// Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC's Android SDK): the capture thread that a capturer
// delivers its frames on. There is no SurfaceTexture here; the helper only owns that thread.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;
    final ScheduledExecutorService executor;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
        executor.shutdown();
    }
}
