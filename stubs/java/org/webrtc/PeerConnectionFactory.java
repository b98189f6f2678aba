// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC's Android SDK): the initialisation (which installs
// the injected logger), and the factory of peer connections, sources and tracks. Each factory has one
// signalling thread, on which its peer connections call their observers back.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;
        final Loggable injectableLogger;
        final Logging.Severity injectableLoggerSeverity;

        private InitializationOptions(Context applicationContext, Loggable injectableLogger, Logging.Severity severity) {
            this.applicationContext = applicationContext;
            this.injectableLogger = injectableLogger;
            this.injectableLoggerSeverity = severity;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private Loggable injectableLogger;
            private Logging.Severity injectableLoggerSeverity;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
                this.injectableLogger = injectableLogger;
                this.injectableLoggerSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, injectableLogger, injectableLoggerSeverity);
            }
        }
    }

    public static class Builder {
        private SoftwareVideoEncoderFactory videoEncoderFactory;
        private SoftwareVideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setVideoEncoderFactory(SoftwareVideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(SoftwareVideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(
                    videoEncoderFactory != null ? videoEncoderFactory : new SoftwareVideoEncoderFactory(),
                    videoDecoderFactory != null ? videoDecoderFactory : new SoftwareVideoDecoderFactory());
        }
    }

    /** Installs the injected logger (a later call replaces it). */
    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) {
            throw new IllegalArgumentException("applicationContext must not be null");
        }
        Logging.inject(options.injectableLogger,
                options.injectableLoggerSeverity != null ? options.injectableLoggerSeverity : Logging.Severity.LS_INFO);
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "PeerConnectionFactory initialized");
    }

    public static Builder builder() {
        return new Builder();
    }

    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final SoftwareVideoEncoderFactory encoderFactory;
    private final SoftwareVideoDecoderFactory decoderFactory;
    private boolean disposed;

    private PeerConnectionFactory(SoftwareVideoEncoderFactory encoderFactory, SoftwareVideoDecoderFactory decoderFactory) {
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
    }

    /** A new peer connection, or null when the configuration or observer is missing. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkNotDisposed();
        if (rtcConfig == null || observer == null) {
            return null;
        }
        return new PeerConnection(this, rtcConfig, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id, source);
    }

    /** Stops the signalling thread once its queued callbacks have run. */
    public void dispose() {
        checkNotDisposed();
        disposed = true;
        signalingThread.shutdown();
    }

    List<String> sendCodecs() {
        return encoderFactory.codecNames();
    }

    List<String> receiveCodecs() {
        return decoderFactory.codecNames();
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
