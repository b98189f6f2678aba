/*
 * Backs the post-call feedback screen: it decides from company configuration whether the page is
 * shown, loads the appointment summary and sends the rating form. Network work runs on
 * backgroundExecutor and reaches observers through LiveData via postValue, so main-thread callers
 * never block on it. fetchAppointmentSummary stores expertUserId, which submitShareFeedback later
 * copies into hostId, so the summary should finish before submitting. meetingResultId comes from
 * the public appointmentId field, not from the id passed to getAppointmentSummaryInBackground.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class ShareFeedbackViewModel extends BaseViewModel {

    /**
     * Read by submitShareFeedback as meetingResultId; nothing in this class assigns it.
     */
    public Long appointmentId;
    public final MutableLiveData<ApiResponse> summaryResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> submitResult = new MutableLiveData<>();
    /**
     * Stays 0 until a successful summary sets it; a submit before then sends 0 as hostId.
     */
    public Long expertUserId = 0L;
    public final MutableLiveData<Boolean> configurationLoaded = new MutableLiveData<>();

    public final MutableLiveData<Boolean> invalidAppointment = new MutableLiveData<>();
    /**
     * Written by fetchConfiguration on the background thread; the same value is posted to
     * configurationLoaded.
     */
    public boolean showShareFeedbackPage = false;

    public ShareFeedbackViewModel(Application application) {
        super(application);
    }

    public final void fetchConfigurationInBackground(CallRole role) {
        backgroundExecutor.execute(() -> fetchConfiguration(role));
    }

    /**
     * configurationLoaded receives false when no user is signed in, when the request fails and
     * when the page is switched off, so observers see the same value in all three cases.
     */
    public final void fetchConfiguration(CallRole role) {
        LogService.debug(ShareFeedbackViewModel.class.getSimpleName(), "fetchConfiguration");
        if (CurrentUserHolder.currentUser == null) {
            configurationLoaded.postValue(false);
            return;
        }

        ApiResponse configurationsResponse = CompanyConfigApi.fetchConfigurations(
                getApplication().getApplicationContext(),
                3,
                CurrentUserHolder.currentUser.companyId);
        if (!configurationsResponse.successful) {
            ErrorLogUtil.logError("maybeSkip failed to get meeting configuration response: ", configurationsResponse, ShareFeedbackViewModel.class.getSimpleName());
            configurationLoaded.postValue(false);
            return;
        }
        // the configuration to read depends on the caller's role
        if (role.equals(CallRole.HOST)) {
            showShareFeedbackPage = ConfigurationUtil.getBooleanConfiguration(configurationsResponse, 14);
        } else {
            showShareFeedbackPage = ConfigurationUtil.getBooleanConfiguration(configurationsResponse, 13);
        }

        LogService.debug(ShareFeedbackViewModel.class.getSimpleName(), "maybeSkip shareFeedbackPage: " + showShareFeedbackPage);

        // On success the posted value is the flag itself, so true means the page should be shown.
        configurationLoaded.postValue(showShareFeedbackPage);
    }

    public final void getAppointmentSummaryInBackground(Long appointmentId) {
        LogService.debug(ShareFeedbackViewModel.class.getSimpleName(), "getAppointmentSummary");

        // Zero is rejected like null; null is tested first, so the unboxing in the second test
        // cannot throw. An invalid id posts to invalidAppointment without starting any background
        // work.
        if (appointmentId == null || appointmentId == 0) {
            LogService.error(ShareFeedbackViewModel.class.getSimpleName(), "getAppointmentSummary: appointmentId is null or 0");
            invalidAppointment.postValue(true);
            return;
        }
        backgroundExecutor.execute(() -> fetchAppointmentSummary(appointmentId));
    }

    /**
     * Reads CurrentUserHolder.currentUser without a null check, so a user must be signed in. The
     * returned MainThreadSafeFuture completes with null on success, or exceptionally with the response's
     * error message.
     */
    public final MainThreadSafeFuture<Void> submitShareFeedback(int avQualityRating, int agentSatisfactionRating, int meetingSatisfactionRating, String comment) {
        // The future is returned at once and completed later on the background thread by
        // submitShareFeedbackRequest.
        MainThreadSafeFuture<Void> pendingRes = new MainThreadSafeFuture<>();
        MeetingFeedback feedback = new MeetingFeedback();
        feedback.ownerName = CurrentUserHolder.currentUser.fullName;
        feedback.userRole = CurrentUserHolder.currentUser.userRole;
        feedback.audioVideoQualityRating = avQualityRating;
        feedback.agentSatisfactionRating = agentSatisfactionRating;
        feedback.meetingSatisfactionRating = meetingSatisfactionRating;
        feedback.comment = comment;
        feedback.hostId = expertUserId;
        feedback.userRoleId = CurrentUserHolder.currentUser.userRoleId;
        feedback.meetingResultId = appointmentId;
        // The user's fields are copied above on the calling thread, so a later change to the
        // current user does not affect this submission.
        backgroundExecutor.execute(() -> submitShareFeedbackRequest(feedback, pendingRes));

        return pendingRes;
    }

    public final void submitShareFeedbackRequest(MeetingFeedback meetingFeedback, MainThreadSafeFuture<Void> pendingRes) {
        LogService.debug(ShareFeedbackViewModel.class.getSimpleName(), "submitShareFeedback");
        Context appContext = getApplication().getApplicationContext();
        ApiResponse updateResponse;
        try {
            final String endpoint = EndpointPreferences.getMobileServiceEndpoint(appContext) + "/rest/api/surveyResultService";
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            JSONObject body = meetingFeedback.toJson();
            RequestBody postParams = RequestBody.create(MediaType.parse("application/json"), body.toString());
            updateResponse = HttpRequestUtil.sendAuthorizedRequest(appContext, endpoint, HttpMethod.POST, null, headers,
                    postParams);
        } catch (Exception e) {
            // Any failure while building or sending becomes an unsuccessful ApiResponse, so the
            // result is still posted and pendingRes is always completed.
            updateResponse = ApiBase.fromException(e);
        }

        // submitResult is posted on both paths and before the future completes, so LiveData
        // observers and future holders both learn the outcome.
        submitResult.postValue(updateResponse);
        if (!updateResponse.successful) {
            LogService.error(ShareFeedbackViewModel.class.getSimpleName(), "submitShareFeedback error: " + updateResponse);
            pendingRes.completeExceptionally(new Exception(updateResponse.errorMessage));
            return;
        }
        pendingRes.complete(null);
    }

    public final void fetchAppointmentSummary(Long appointmentId) {
        Context appContext = getApplication().getApplicationContext();
        try {

            ApiResponse appointmentSummary = AppointmentSummaryApi.fetchSummary(appContext, appointmentId);
            // summaryResult is posted whether or not the request succeeded; the parsing below only
            // adds expertUserId or an error.
            summaryResult.postValue(appointmentSummary);

            if (appointmentSummary.successful) {
                try {
                    String response = appointmentSummary.responseBody;
                    JSONObject appointmentSummaryResponse = new JSONObject(response);
                    // optLong gives 0 when the key is missing or not a number, so expertUserId can
                    // become 0 here.
                    Long expertUserId = appointmentSummaryResponse.optLong("expertUserId");
                    String status = appointmentSummaryResponse.optString("status");
                    CallStatus[] statuses = CallStatus.values();
                    int count = statuses.length;

                    // searches the status, the match is not used further
                    for (int index = 0; index < count && !statuses[index].code.equals(status); ++index) {
                    }
                    this.expertUserId = expertUserId;
                } catch (Exception e) {
                    LogService.error(ShareFeedbackViewModel.class.getSimpleName(), "Encountered error while getting appointment summary: ", e);
                    // A malformed body posts a localized generic error to errorLiveData, while
                    // summaryResult still holds the raw successful response.
                    errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
                }

            } else {
                // An unsuccessful response is only logged; errorLiveData is not set, so observers
                // see it only through summaryResult.
                LogService.error(ShareFeedbackViewModel.class.getSimpleName(), "getAppointmentSummary not successful response: " + appointmentSummary);
            }
        } catch (Exception e) {
            // Failures from the summary request itself or from posting end here with the same
            // localized generic error.
            LogService.error(ShareFeedbackViewModel.class.getSimpleName(), "getAppointmentSummary error: ", e);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
        }

    }
}
