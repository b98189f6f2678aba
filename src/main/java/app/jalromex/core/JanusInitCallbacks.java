/*
 * Drives the SfuCaller through Janus session setup. On success the publisher plugin is attached to
 * the client's video room, and on error the client's sessionResult future is failed. On destroy,
 * the client's init callbacks, video room and video room API references are cleared.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

public final class JanusInitCallbacks implements JanusCallbacks {
    public final SfuCaller client;

    public JanusInitCallbacks(SfuCaller client) {
        this.client = client;
    }

    @Override
    public final void onSuccess() {
        LogService.debug("JanusInitializationCallbacks", "onSuccess");
        this.client.videoRoom.attachPlugin(new JanusPublisherCallbacks(this.client));
    }

    @Override
    public final void onCallbackError(String error) {
        LogService.error("JanusInitializationCallbacks", "onCallbackError: " + error);
        FutureErrors.failFuture(error, this.client.sessionResult);
    }

    @Override
    public final void onDestroy() {
        LogService.debug("JanusInitializationCallbacks", "onDestroy");
        this.client.initCallbacks = null;
        this.client.videoRoom = null;
        this.client.videoRoom = null;
        this.client.videoRoomApi = null;
        this.client.videoRoomApi = null;
    }
}
