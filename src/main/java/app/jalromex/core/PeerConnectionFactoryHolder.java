/*
 * Holds one shared WebRTC PeerConnectionFactory behind a lazily created instance. initialize sets
 * up WebRTC once per holder, with a filtered logger that routes into LogService. getFactory builds
 * the factory on first use with software video encoder and decoder factories, and returns that
 * same factory afterwards. getFactory does not call initialize itself.
 */
package app.jalromex.core;

import android.content.Context;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;

public final class PeerConnectionFactoryHolder {
    public PeerConnectionFactory factory;
    public boolean initialized = false;

    public static PeerConnectionFactoryHolder instance;

    public static PeerConnectionFactoryHolder getInstance() {
        if (instance == null) {
            instance = new PeerConnectionFactoryHolder();
        }
        return instance;
    }

    public final PeerConnectionFactory getFactory() {
        if (factory == null) {
            var encoderFactory = new SoftwareVideoEncoderFactory();
            var decoderFactory = new SoftwareVideoDecoderFactory();
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
        }
        return factory;
    }

    // initialize only once
    public final void initialize(Context context) {
        if (initialized) {
            return;
        }

        // Tags are lowercased on both sides before comparing, so the match ignores case.
        List<String> allowedTags = new ArrayList<>();
        allowedTags.add("WebRtcAudioRecordExternal".toLowerCase());
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setInjectableLogger((message, severity, tag) -> {
                            // Errors pass from any tag, while other severities pass only from the
                            // allowed tag. A warning tagged PeerConnection is dropped, but one
                            // tagged WebRtcAudioRecordExternal is logged as a warning.
                            if (severity != Logging.Severity.LS_ERROR && !allowedTags.contains(tag.toLowerCase())) {
                                return;
                            }

                            switch (severity) {
                                case LS_NONE -> LogService.debug("WEBRTC", tag + ": " + message);
                                case LS_VERBOSE -> LogService.trace("WEBRTC", tag + ": " + message);
                                case LS_INFO -> LogService.info("WEBRTC", tag + ": " + message);
                                case LS_WARNING -> LogService.warning("WEBRTC", tag + ": " + message);
                                case LS_ERROR -> LogService.error("WEBRTC", tag + ": " + message);
                                default -> {
                                }
                            }
                        }, Logging.Severity.LS_INFO)
                        .createInitializationOptions());

        // The flag is set only after WebRTC initialization returns, so if that call throws, a
        // later call tries again.
        initialized = true;
    }
}
