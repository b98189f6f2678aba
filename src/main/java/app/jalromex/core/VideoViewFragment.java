/*
 * Lays out WebRTC video tiles for a call: the local camera renderer plus one renderer per remote
 * participant, keyed by session UUID and arranged by a ConstraintLayout Flow, with one tile at a
 * time movable into the small miniVideoLayout overlay. initializeRemoteVideoView and
 * removeRemoteView keep remoteVideoLayouts, remoteVideoSinks and the Flow's references in step,
 * and each ends in updateVideoScales. minifyVideoView and enlargeVideoView move a tile between the
 * Flow and the overlay and share enlargedSessionKey. Flow orientation follows device orientation
 * and picture-in-picture, and the hold overlay covers the tiles. dispose posts teardown to the UI
 * thread, where view changes belong.
 */
package app.jalromex.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.presentation.view.custom.JalromexSurfaceViewRenderer;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

public class VideoViewFragment extends Fragment {

    /**
     * Fixed for the process and shared by every instance; it stands for the local tile wherever a
     * session key is expected, such as in enlargedSessionKey.
     */
    public static final UUID localSessionKey = UUID.randomUUID();
    /**
     * Key of the tile that was in the overlay when picture-in-picture started, kept so it can be
     * put back on exit and cleared afterwards.
     */
    public UUID pipSessionKey;
    /**
     * Holds the key of the tile currently moved into miniVideoLayout, or null when the overlay is
     * empty; minifyVideoView sets it and enlargeVideoView clears it.
     */
    public UUID enlargedSessionKey;
    /**
     * One FrameLayout per remote participant, each wrapping its renderer at child index 0; the
     * map's size drives tile scaling and whether the overlay may be used.
     */
    public final HashMap<UUID, FrameLayout> remoteVideoLayouts = new HashMap<>();
    /**
     * Sinks attached to each remote track, kept under the same key so removeRemoteView can detach
     * the renderer from them.
     */
    private final HashMap<UUID, ProxyVideoSink> remoteVideoSinks = new HashMap<>();
    public JalromexSurfaceViewRenderer localRenderer;
    public FrameLayout localVideoLayout;
    public ConstraintLayout miniVideoLayout;
    public ConstraintLayout videoViewContainer;
    public RelativeLayout holdModeContainer;
    public Flow videoFlow;
    // 1 = local video not initialized, 2 = local renderer initialized
    public int localVideoState = 1;
    /**
     * Passed to setSecure on renderers initialized after it is set; renderers already created keep
     * their earlier value.
     */
    public boolean secureEnabled = false;

    /**
     * When true, initLocalView feeds the renderer from the camera track through a ProxyVideoSink,
     * and updateLocalMirror takes mirroring from the camera type.
     */
    public boolean localSinkEnabled = false;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        LogService.debug("VideoViewFragment", "onConfigurationChanged: " + newConfig);
        super.onConfigurationChanged(newConfig);
        // Skips the re-layout while detached, since the picture-in-picture state comes from the
        // activity.
        if (getActivity() == null) return;
        changeConstraintsForOrientation(newConfig.orientation, getActivity().isInPictureInPictureMode());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogService.debug("VideoViewFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogService.debug("VideoViewFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_video_view, container, false);

        localRenderer = rootView.findViewById(R.id.local_video_renderer);
        localVideoLayout = rootView.findViewById(R.id.local_video_layout);
        miniVideoLayout = rootView.findViewById(R.id.mini_video_layout);
        videoViewContainer = rootView.findViewById(R.id.video_view_container);
        holdModeContainer = rootView.findViewById(R.id.hold_mode_container);
        videoFlow = rootView.findViewById(R.id.video_flow);

        // The views must be bound above before this call, which dereferences videoFlow and
        // holdModeContainer.
        boolean isInPipMode = getActivity() != null && getActivity().isInPictureInPictureMode();
        changeConstraintsForOrientation(getResources().getConfiguration().orientation, isInPipMode);
        return rootView;
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        LogService.debug("VideoViewFragment", "isInPictureInPictureMode: " + isInPictureInPictureMode);
        if (getActivity() == null) return;

        // Entering picture-in-picture remembers the overlaid tile; because minifyVideoView does
        // nothing while in PiP, leaving PiP re-minifies that tile to restore the earlier
        // arrangement.
        if (isInPictureInPictureMode) {
            pipSessionKey = enlargedSessionKey;
        } else {
            if (pipSessionKey != null) {
                minifyVideoView(pipSessionKey);
                pipSessionKey = null;
            }
        }

        changeConstraintsForOrientation(getResources().getConfiguration().orientation, isInPictureInPictureMode);
    }

    @Override
    public final void onStart() {
        LogService.debug("VideoViewFragment", "onStart");
        super.onStart();
        changeConstraintsForOrientation(getResources().getConfiguration().orientation, getActivity().isInPictureInPictureMode());
    }

    /**
     * PiP and portrait lay tiles out horizontally, landscape vertically; for example a landscape
     * rotation outside PiP gives Flow.VERTICAL.
     */
    public final void changeConstraintsForOrientation(int orientation, boolean isInPipMode) {
        LogService.debug("VideoViewFragment", "changeConstraintsForOrientation: " + orientation + ", isInPipMode: " + isInPipMode);
        if (isInPipMode) {
            videoFlow.setOrientation(Flow.HORIZONTAL);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoFlow.setOrientation(Flow.HORIZONTAL);
            } else {
                videoFlow.setOrientation(Flow.VERTICAL);
            }
        }

        // Re-applied on each layout change so a visible hold overlay stays above the tiles;
        // INVISIBLE keeps the tiles' space rather than collapsing it.
        if (holdModeContainer.getVisibility() == View.VISIBLE) {
            holdModeContainer.setZ(100);
            videoFlow.setVisibility(View.INVISIBLE);
            miniVideoLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Long-pressing a tile toggles it: the tile in the overlay returns to the Flow, any other tile
     * is moved into the overlay. Remote tiles are found by matching the parent FrameLayout's
     * generated id, and returning false leaves the long click unconsumed.
     */
    public final android.view.View.OnLongClickListener remoteLongClickListener = view -> {
        LogService.debug("VideoViewFragment", "onLongClick: " + view);
        if (!(view instanceof JalromexSurfaceViewRenderer)) return false;

        JalromexSurfaceViewRenderer videoRenderer = (JalromexSurfaceViewRenderer) view;
        FrameLayout viewGroup = (FrameLayout) videoRenderer.getParent();
        if (viewGroup == null) return false;

        if (videoRenderer.getId() != R.id.local_video_renderer) {
            for (UUID participantSessionKey : remoteVideoLayouts.keySet()) {
                FrameLayout frameLayout = remoteVideoLayouts.get(participantSessionKey);
                if (frameLayout == null) continue;

                if (frameLayout.getId() == viewGroup.getId()) {
                    if (participantSessionKey.equals(enlargedSessionKey)) {
                        enlargeVideoView();
                    } else {
                        minifyVideoView(participantSessionKey);
                    }
                    return false;
                }
            }
        } else {
            if (localSessionKey.equals(enlargedSessionKey)) {
                enlargeVideoView();
            } else {
                minifyVideoView(localSessionKey);
            }
        }

        return false;
    };


    public final void updateLocalMirror() {
        // With the capturer running or the local sink on, mirroring follows RtcCameraManager's
        // cameraType being 1; otherwise it follows RTCCameraManager.cameraDirection, mirroring
        // when that is null or "front".
        if (RtcCameraManager.getInstance().isCapturerRunning() || localSinkEnabled) {
            localRenderer.setMirror(RtcCameraManager.getInstance().cameraType == 1);
        } else {
            localRenderer.setMirror(RTCCameraManager.cameraDirection == null || RTCCameraManager.cameraDirection.equals("front"));
        }
    }

    public final void updateVideoScales() {
        LogService.debug("VideoViewFragment", "setVideoScales");

        // Zero or one remote tile gives one tile per Flow row or column and aspect-fit; two or
        // more wrap at two and aspect-fill. For example three remote tiles give maxElementsWrap 2
        // and every renderer set to fill.
        if (remoteVideoLayouts.size() <= 1) {
            videoFlow.setMaxElementsWrap(1);
            localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        } else {
            videoFlow.setMaxElementsWrap(2);
            localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }

        for (UUID participantSessionKey : remoteVideoLayouts.keySet()) {
            FrameLayout container = remoteVideoLayouts.get(participantSessionKey);
            if (container == null) continue;

            // Child 0 is the renderer added by initializeRemoteVideoView; a layout without one is
            // skipped.
            JalromexSurfaceViewRenderer renderer = (JalromexSurfaceViewRenderer) container.getChildAt(0);
            if (renderer == null) continue;

            if (remoteVideoLayouts.size() == 1) {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            } else {
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            }
        }
    }

    public final void removeAllVideoViews() {
        LogService.debug("VideoViewFragment", "removeAllRemoteViews");
        if (!remoteVideoLayouts.isEmpty()) {
            // Iterate over a copy, removeRemoteView modifies the map
            for (UUID participantSessionKey : new ArrayList<>(remoteVideoLayouts.keySet())) {
                removeRemoteView(participantSessionKey);
            }
        }

        LogService.debug("VideoViewFragment", "removeLocalVideo");
        // Only an initialized renderer is released, and resetting the state lets initLocalView
        // initialize it again later.
        if (localVideoState != 1) {
            localVideoState = 1;
            localRenderer.setZOrderMediaOverlay(false);
            localRenderer.setVisibility(View.GONE);
            localRenderer.destroyDrawingCache();
            localRenderer.release();
        }

        // Clears the overlay record without moving any tile back, since every remote tile has
        // already been removed.
        enlargedSessionKey = null;
        miniVideoLayout.setVisibility(View.GONE);

        // Hides only when currently shown; commitAllowingStateLoss lets the transaction commit
        // even after the activity saved its state.
        if (isAdded() && isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .hide(this)
                    .commitAllowingStateLoss();
        }
    }

    public final void showVideoFragment(VideoCallActivity videoActivity) {
        LogService.debug("VideoViewFragment", "showVideoFragment");

        // Returns when already shown; a fragment added earlier and hidden is shown again,
        // otherwise it is added to the activity's video_call_fragment_container.
        if (isAdded() && isVisible()) {
            LogService.debug("VideoViewFragment", "showVideoFragment getActivity is null or already shown: " + (isAdded() && isVisible()));
            return;
        }

        FragmentManager fragmentManager = videoActivity.getSupportFragmentManager();
        if (isAdded()) {
            fragmentManager.beginTransaction()
                    .show(this)
                    .commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction()
                    .add(R.id.video_call_fragment_container, this)
                    .commitAllowingStateLoss();
        }
    }

    public final void dispose() {
        LogService.debug("VideoViewFragment", "dispose");
        if (getActivity() != null) {
            // removeAllVideoViews changes views, so it is posted to the UI thread; nothing runs
            // while the fragment is detached.
            getActivity().runOnUiThread(this::removeAllVideoViews);
        }
    }

    public final void initLocalView(boolean showMini) {
        LogService.debug("VideoViewFragment", "initLocalView shouldRepositionAsMinified: " + showMini);
        // localVideoState limits initialization to once until removeAllVideoViews resets it, while
        // showMini still moves the local tile to the overlay when it was already running.
        if (localVideoState != 2) {
            if (localSinkEnabled) {
                // The sink forwards camera frames to localRenderer; its delegate is set under the
                // sink's own monitor, the same lock removeRemoteView takes on remote sinks.
                ProxyVideoSink localVideoSink = new ProxyVideoSink();
                JalromexSurfaceViewRenderer renderer = localRenderer;
                synchronized (localVideoSink) {
                    localVideoSink.delegate = renderer;
                }
                RtcCameraManager.getInstance().videoTrack.addSink(localVideoSink);
            }
            EglBase.Context eglBaseContext = EglUtils.getSharedEglContext();
            RendererEventsLogger rendererEvents = new RendererEventsLogger();
            // The state, secure flag and mirroring are all set before init is called on the
            // renderer.
            localVideoState = 2;
            localRenderer.setSecure(secureEnabled);
            updateLocalMirror();
            localRenderer.init(eglBaseContext, rendererEvents);
        } else {
            LogService.debug("VideoViewFragment", "Local video is already running");
        }

        if (showMini) {
            minifyVideoView(localSessionKey);
        }
    }

    public final void setRemoteBlur(Long participantId, boolean enable) {
        if (getActivity() != null) {
            // Runs on the UI thread and matches renderers by participant id with equals; a null
            // layout ends the whole scan.
            getActivity().runOnUiThread(() -> {
                for (UUID participantSessionKey : remoteVideoLayouts.keySet()) {
                    FrameLayout callFrameLayout = remoteVideoLayouts.get(participantSessionKey);
                    if (callFrameLayout == null) return;

                    JalromexSurfaceViewRenderer surfaceViewRenderer = (JalromexSurfaceViewRenderer) callFrameLayout.getChildAt(0);
                    if (surfaceViewRenderer.getParticipantId().equals(participantId)) {
                        LogService.debug("VideoViewFragment", enable ? "Blurring" : "Unblurring" + "remote view");
                        surfaceViewRenderer.setBlurredForeground(enable);
                    }
                }
            });
        }
    }

    public final void initializeRemoteVideoView(UUID participantSessionKey, Long participantId, VideoTrack remoteTrack) {
        LogService.debug("VideoViewFragment", "initializeRemoteVideoView sessionKey: " + participantSessionKey + ", participantId: " + participantId);
        // An existing key or a detached fragment makes this a no-op, so repeated calls for one
        // participant add only one tile.
        if (remoteVideoLayouts.containsKey(participantSessionKey) || getActivity() == null) return;

        EglBase.Context eglBaseContext = EglUtils.getSharedEglContext();

        // Each remote renderer uses the shared EGL context, starts with audio and video flagged
        // on, is never mirrored, and gets a generated id, as does its frame.
        JalromexSurfaceViewRenderer jalromexSurfaceViewRenderer = new JalromexSurfaceViewRenderer(getContext());
        jalromexSurfaceViewRenderer.setParticipantId(participantId);
        jalromexSurfaceViewRenderer.setAudioStream(true);
        jalromexSurfaceViewRenderer.setVideoStream(true);

        RemoteRendererEvents rendererEvents = new RemoteRendererEvents(participantSessionKey);
        jalromexSurfaceViewRenderer.setId(View.generateViewId());
        jalromexSurfaceViewRenderer.setSecure(secureEnabled);
        jalromexSurfaceViewRenderer.init(eglBaseContext, rendererEvents);
        jalromexSurfaceViewRenderer.setOnClickListener(null);
        jalromexSurfaceViewRenderer.setMirror(false);
        jalromexSurfaceViewRenderer.setOnLongClickListener(remoteLongClickListener);

        ProxyVideoSink remoteVideoSink = new ProxyVideoSink();
        synchronized (remoteVideoSink) {
            remoteVideoSink.delegate = jalromexSurfaceViewRenderer;
        }
        // The sink is stored by session key so removeRemoteView can clear its delegate, and the
        // track is enabled afterwards.
        remoteTrack.addSink(remoteVideoSink);
        remoteVideoSinks.put(participantSessionKey, remoteVideoSink);
        remoteTrack.setEnabled(true);

        UUID key = participantSessionKey;
        FrameLayout callFrameLayout = new FrameLayout(getActivity());
        callFrameLayout.setId(View.generateViewId());

        // Match-constraint size so the Flow helper lays the view out
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
        callFrameLayout.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams callViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        callViewParams.gravity = Gravity.CENTER;
        jalromexSurfaceViewRenderer.setLayoutParams(callViewParams);
        callFrameLayout.addView(jalromexSurfaceViewRenderer);
        // The frame becomes a child of videoViewContainer before the Flow references it, since a
        // Flow positions only views inside its own ConstraintLayout.
        videoViewContainer.addView(callFrameLayout);

        videoFlow.addView(callFrameLayout);

        remoteVideoLayouts.put(key, callFrameLayout);

        // The first remote tile puts the local tile into the overlay and makes it long-clickable;
        // with two or more, the overlaid tile returns to the Flow and the local tile moves to the
        // end. For example, when a second participant joins, the Flow order becomes remote1,
        // remote2, local.
        if (remoteVideoLayouts.size() == 1) {
            minifyVideoView(localSessionKey);
            localRenderer.setOnLongClickListener(remoteLongClickListener);
        } else {
            enlargeVideoView();
            videoFlow.removeView(localVideoLayout);
            videoFlow.addView(localVideoLayout);
        }

        updateVideoScales();
    }

    public final void setHoldModeVisible(boolean isOnHold) {
        // No-op while detached or before onCreateView has bound the views; INVISIBLE keeps the
        // tiles' space during hold, and GONE removes the hold overlay's space afterwards.
        if (getActivity() == null || holdModeContainer == null) {
            return;
        }

        if (isOnHold) {
            videoFlow.setVisibility(View.INVISIBLE);
            miniVideoLayout.setVisibility(View.INVISIBLE);
            holdModeContainer.setVisibility(View.VISIBLE);
        } else {
            holdModeContainer.setVisibility(View.GONE);
            videoFlow.setVisibility(View.VISIBLE);
            miniVideoLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void changeRemoteStreamConstraints(int participantId, boolean isVideoEnabled, boolean isAudioEnabled) {
        LogService.debug("VideoViewFragment", "changeRemoteStreamConstraints participantId: " + participantId + ", video: " + isVideoEnabled + ", audio: " + isAudioEnabled);
        // Updates only the first renderer whose participant id equals participantId, hiding its
        // whole tile when video is off; a missing layout or renderer ends the scan early.
        if (remoteVideoLayouts.isEmpty()) return;

        for (UUID participantSessionKey : remoteVideoLayouts.keySet()) {
            FrameLayout callFrameLayout = remoteVideoLayouts.get(participantSessionKey);
            if (callFrameLayout == null) return;

            JalromexSurfaceViewRenderer surfaceViewRenderer = (JalromexSurfaceViewRenderer) callFrameLayout.getChildAt(0);
            if (surfaceViewRenderer == null) {
                return;
            }

            if (surfaceViewRenderer.getParticipantId() == participantId) {
                surfaceViewRenderer.setVideoStream(isVideoEnabled);
                surfaceViewRenderer.setAudioStream(isAudioEnabled);
                callFrameLayout.setVisibility(isVideoEnabled ? View.VISIBLE : View.GONE);
                return;
            }
        }
    }

    public final void removeRemoteView(UUID participantSessionKey) {
        LogService.debug("VideoViewFragment", "removeRemoteView sessionKey: " + participantSessionKey);

        FrameLayout frameLayout = remoteVideoLayouts.get(participantSessionKey);
        if (frameLayout == null) return;

        JalromexSurfaceViewRenderer callVideoRenderer = (JalromexSurfaceViewRenderer) frameLayout.getChildAt(0);
        if (callVideoRenderer == null) return;

        // The sink's delegate is cleared under its monitor before the renderer is released, so the
        // sink still on the track no longer points at the released renderer.
        ProxyVideoSink remoteVideoSink = remoteVideoSinks.remove(participantSessionKey);
        if (remoteVideoSink != null) {
            synchronized (remoteVideoSink) {
                remoteVideoSink.delegate = null;
            }
        }

        callVideoRenderer.clearImage();
        callVideoRenderer.release();

        // The frame leaves its parent and the Flow's references before its key is dropped, keeping
        // the map and the Flow in step.
        videoViewContainer.removeView(frameLayout);
        videoFlow.removeView(frameLayout);
        remoteVideoLayouts.remove(participantSessionKey);

        // Once the last remote tile is gone, the fragment and the local tile are hidden, though
        // the local renderer is not released here.
        if (remoteVideoLayouts.isEmpty()) {
            LogService.debug("VideoViewFragment", "hideVideoFragment");
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .hide(this)
                        .commitAllowingStateLoss();
            }

            LogService.debug("VideoViewFragment", "hideLocalView");
            localRenderer.setVisibility(View.GONE);
            localVideoLayout.setVisibility(View.GONE);
        }

        updateVideoScales();
    }

    public final void minifyVideoView(UUID sessionKey) {
        LogService.debug("VideoViewFragment", "minifyVideoView sessionKey: " + sessionKey);
        // The overlay is used only with at most one remote tile and not in picture-in-picture;
        // calls outside those cases change nothing.
        if (remoteVideoLayouts.size() > 1) return;

        if (getActivity() != null && getActivity().isInPictureInPictureMode()) return;

        // For the local key, when the local tile is not already in the overlay, any other overlaid
        // tile first returns to the Flow, then the local layout is added to miniVideoLayout and
        // drawn as a media overlay above the other surfaces.
        if (sessionKey.equals(localSessionKey)) {
            LogService.debug("VideoViewFragment", "minifyLocalVideo");
            if (!localSessionKey.equals(enlargedSessionKey)) {
                if (enlargedSessionKey != null) {
                    enlargeVideoView();
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                localRenderer.setLayoutParams(layoutParams);
                videoViewContainer.removeView(localVideoLayout);
                videoFlow.removeView(localVideoLayout);

                // addView fails on a view that still has a parent, so any remaining parent is
                // detached first.
                if (localVideoLayout.getParent() != null) {
                    ((ViewGroup) localVideoLayout.getParent()).removeView(localVideoLayout);
                }

                miniVideoLayout.addView(localVideoLayout);
                localRenderer.setZOrderMediaOverlay(true);
                enlargedSessionKey = localSessionKey;
            }
        } else {
            LogService.debug("VideoViewFragment", "minifyRemoteVideo sessionKey: " + sessionKey);

            if (!remoteVideoLayouts.isEmpty()) {
                FrameLayout participantLayout = remoteVideoLayouts.get(sessionKey);
                if (participantLayout != null) {
                    JalromexSurfaceViewRenderer renderer = (JalromexSurfaceViewRenderer) participantLayout.getChildAt(0);
                    // The remote case follows the same steps and also connects the frame's four
                    // sides to miniVideoLayout, so its zero-sized constraint params make it fill
                    // the overlay.
                    if (renderer != null && !sessionKey.equals(enlargedSessionKey)) {
                        if (enlargedSessionKey != null) {
                            enlargeVideoView();
                        }

                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
                        renderer.setLayoutParams(layoutParams);
                        videoViewContainer.removeView(participantLayout);
                        videoFlow.removeView(participantLayout);
                        miniVideoLayout.addView(participantLayout);
                        enlargedSessionKey = sessionKey;
                        renderer.setZOrderMediaOverlay(true);

                        ConstraintSet cs = new ConstraintSet();
                        cs.clone(miniVideoLayout);

                        cs.connect(participantLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                        cs.connect(participantLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                        cs.connect(participantLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                        cs.connect(participantLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);

                        cs.applyTo(miniVideoLayout);
                    }
                }
            }
        }

        // Set for every key that passed the early returns, even when neither branch moved a tile,
        // and the overlay is then shown.
        enlargedSessionKey = sessionKey;
        miniVideoLayout.setVisibility(View.VISIBLE);
    }

    public final void enlargeVideoView() {
        LogService.debug("VideoViewFragment", "enlargeVideoView");
        // With nothing in the overlay there is no tile to return.
        if (enlargedSessionKey == null) return;

        // The overlaid tile, local or remote, gets centered params, leaves miniVideoLayout,
        // rejoins videoViewContainer and the Flow, and drops its media-overlay z-order.
        if (enlargedSessionKey.equals(localSessionKey)) {
            LogService.debug("VideoViewFragment", "enlargeLocalVideo");
            if (localSessionKey.equals(enlargedSessionKey)) {
                FrameLayout.LayoutParams callViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                callViewParams.gravity = Gravity.CENTER;
                localRenderer.setLayoutParams(callViewParams);
                miniVideoLayout.removeView(localVideoLayout);

                if (localVideoLayout.getParent() != null) {
                    ((ViewGroup) localVideoLayout.getParent()).removeView(localVideoLayout);
                }

                videoViewContainer.addView(localVideoLayout);
                videoFlow.addView(localVideoLayout);
                localRenderer.setZOrderMediaOverlay(false);
            }
        } else {
            UUID sessionKey = enlargedSessionKey;
            LogService.debug("VideoViewFragment", "enlargeRemoteVideo sessionKey: " + sessionKey);

            if (enlargedSessionKey.equals(sessionKey)) {
                FrameLayout frameLayout = remoteVideoLayouts.get(sessionKey);
                if (frameLayout != null) {
                    JalromexSurfaceViewRenderer renderer = (JalromexSurfaceViewRenderer) frameLayout.getChildAt(0);
                    if (renderer != null) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER;
                        renderer.setLayoutParams(layoutParams);
                        miniVideoLayout.removeView(frameLayout);
                        videoViewContainer.addView(frameLayout);
                        videoFlow.addView(frameLayout);
                        renderer.setZOrderMediaOverlay(false);
                    }
                }
            }
        }

        // The overlay is hidden and cleared, and the local tile moves to the end of the Flow's
        // references; for example remote1, local, remote2 becomes remote1, remote2, local.
        miniVideoLayout.setVisibility(View.GONE);
        enlargedSessionKey = null;
        videoFlow.removeView(localVideoLayout);
        videoFlow.addView(localVideoLayout);
    }
}
