/*
 * Maps video room callbacks onto CallViewModel: some end the meeting through onMeetingEnd with
 * CANCELED, ENDED or ERROR, one marks it STARTED and creates its meeting result, and the rest post
 * a session's track or a departure notice to LiveData. Meeting ends are also reported to
 * ASTEventManager, and the start reaches its handler only when one is registered.
 */
package app.jalromex.core;

import androidx.core.util.Pair;

import io.jalromex.R;
import io.jalromex.enums.MeetingEndReason;
import io.jalromex.util.log.LogService;

import org.webrtc.VideoTrack;

public final class VideoCallListener implements VideoRoomListener {
    public final CallViewModel viewModel;

    public VideoCallListener(CallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onStarted() {
        LogService.debug("VideoCallViewModel", "onCallCanceled");
        ASTEventManager.getInstance().notifyMeetingEnd(viewModel.appointmentId, MeetingEndReason.STOPPED_BY_BUTTON);
        viewModel.onMeetingEnd(MeetingState.CANCELED);
    }

    @Override
    public void onStopped() {
        LogService.debug("VideoCallViewModel", "onSessionAnswered");
        // Both the LiveData and the plain field are set; the field is visible at once on this
        // thread, while observers get the posted value later on the main thread.
        viewModel.meetingStateLiveData.postValue(MeetingState.STARTED);
        viewModel.meetingState = MeetingState.STARTED;
        ASTEventManager eventManager = ASTEventManager.getInstance();
        Long appointmentId = viewModel.appointmentId;
        Long userId = viewModel.userId;
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_MEETING_START event");
            eventManager.eventHandler.onMeetingStart(appointmentId, userId);
            // intValue keeps only the low 32 bits, so an id of 3,000,000,000 arrives in the
            // Integer form as -1,294,967,296; a null id throws on unboxing.
            eventManager.eventHandler.onMeetingStart(Integer.valueOf(appointmentId.intValue()), Integer.valueOf(userId.intValue()));
        }
        viewModel.createMeetingResult();
    }

    @Override
    public void onError() {
        LogService.debug("VideoCallViewModel", "onConnectingCallError");
        viewModel.onMeetingEnd(MeetingState.ERROR);
    }

    @Override
    public void onMuteChanged(boolean originalParticipant) {
        LogService.debug("VideoCallViewModel", "onCallEnded");
        // The flag only picks the reason reported to the event manager; the meeting ends as ENDED
        // either way.
        MeetingEndReason reason = originalParticipant
                ? MeetingEndReason.STOPPED_BY_BUTTON
                : MeetingEndReason.STOPPED_BY_REMOTE;
        ASTEventManager.getInstance().notifyMeetingEnd(viewModel.appointmentId, reason);
        viewModel.onMeetingEnd(MeetingState.ENDED);
    }

    @Override
    public void onTrackAdded(RtcSession session, VideoTrack track) {
        LogService.debug("VideoCallViewModel", "onRemoteVideoTrackAdded");
        // The session and its track go out as one Pair, so observers always receive both together.
        viewModel.connectionStateLiveData.postValue(new Pair(session, track));
    }

    @Override
    public void onUserJoined(RtcSession session, SignallingUser sender) {
        LogService.debug("VideoCallViewModel", "onSessionDisconnected");
        // Falls back to the localized generic participant label when the sender has no full name.
        String participantName = sender.fullName != null
                ? sender.fullName
                : LocaleManager.getInstance().getLocalizedResources(this.viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_participant);
        // The localized has-left text with that name goes to turnConfigLiveData and the session
        // key to recordingStatusLiveData, so observers of those fields receive the departure.
        viewModel.turnConfigLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(this.viewModel.getApplication().getApplicationContext()).getString(R.string.jalromex_has_left_call, new Object[]{participantName}));
        viewModel.recordingStatusLiveData.postValue(session.sessionKey);
    }
}
