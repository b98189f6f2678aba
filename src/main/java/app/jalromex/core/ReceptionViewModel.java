/*
 * Drives the reception screen. fetchConfiguration and connectToSignalServer run on the cached
 * executor, and their results go out through LiveData with postValue. fetchConfiguration loads the
 * current appointment and, for appointments that are not finished, the reception-page config.
 * connectToSignalServer reads the signal server URL from company config and connects the session.
 * After that, ReceptionConnectionListener leads to goOnline, then joinRoom, then
 * onJoinRoomComplete. ReplaceSocketListener reacts to socket replacement. Both listeners hold this
 * model.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewModel for reception page.
 */
public final class ReceptionViewModel extends BaseViewModel {

    /**
     * Set to false when the config request fails; otherwise set to the config's boolean read with
     * id 2.
     */
    public final MutableLiveData<Boolean> showReceptionPage = new MutableLiveData<>();
    public final MutableLiveData<String> connectionError = new MutableLiveData<>();
    /**
     * Raw config response for the signal server URL, posted whether or not it succeeded.
     */
    public final MutableLiveData<ApiResponse> signalServerResponse = new MutableLiveData<>();
    /**
     * Posted before its success is checked, so observers also see failed responses.
     */
    public final MutableLiveData<ApiResponse> appointmentResponse = new MutableLiveData<>();
    public final MutableLiveData<SignallingUser> userInRoomResult = new MutableLiveData<>();
    public final MutableLiveData<Boolean> replaceSocketEvent = new MutableLiveData<>();
    /**
     * Posted only for REJECT or COMPLETED, and in that case the reception config is not fetched.
     */
    public final MutableLiveData<CallStatus> appointmentStatus = new MutableLiveData<>();
    /**
     * Receives ATTEMPTING and FAILED from the connection listener.
     */
    public final MutableLiveData<ConnectionState> reconnectionState = new MutableLiveData<>();
    public final ReplaceSocketListener socketReplaceListener;
    public final ReceptionConnectionListener socketListener;

    public ReceptionViewModel(@NonNull Application application) {
        super(application);
        // Both listeners keep a back-reference to this model and post into its LiveData fields.
        this.socketReplaceListener = new ReplaceSocketListener(this);
        this.socketListener = new ReceptionConnectionListener(this);
    }

    /**
     * Returns at once; the connection work and its results happen on the pool thread.
     */
    public final void connectToSignalServerAsync() {
        backgroundExecutor.execute(this::connectToSignalServer);
    }

    public final void fetchConfigurationAsync() {
        backgroundExecutor.execute(this::fetchConfiguration);
    }

    public final void joinRoom() {
        LogService.debug("ReceptionViewModel", "joinRoom");
        SessionManager notifier = SessionManager.getInstance();
        LogService.debug("SignallingManager", "joinRoom");
        // Reads the room from SessionManager's currentUser, which must already be non-null.
        SocketMessenger
                .getInstance()
                .joinRoom(notifier.currentUser.room)
                .whenComplete(this::onJoinRoomComplete);
    }

    //region Helpers
    public final void fetchConfiguration() {
        LogService.debug("ReceptionViewModel", "fetchConfiguration");
        User currentUser = CurrentUserHolder.currentUser;
        // With no current user, no request is made and a localized unknown-error text is posted
        // instead.
        if (currentUser == null) {
            LogService.error("ReceptionViewModel", "Current User returned null");
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication()
                            .getApplicationContext())
                    .getString(R.string.jalromex_unknown_error));
            return;
        }

        Context applicationContext = getApplication().getApplicationContext();
        Long appointmentId = currentUser.appointmentId;
        ApiResponse response;
        try {
            // appointmentId is a Long, so a null id appears as the text null in the path.
            String requestUrl = EndpointPreferences.getMobileServiceEndpoint(applicationContext)
                    + "/rest/api/appointmentService/" + appointmentId;
            Headers.Builder headersBuilder = new Headers.Builder()
                    .set("Content-Type", "application/json");
            response = HttpRequestUtil.sendAuthorizedRequest(applicationContext, requestUrl, HttpMethod.GET,
                    null, headersBuilder, null);
        } catch (Exception e) {
            // Exceptions from building or sending the request become a failed ApiResponse, which
            // the check below treats like any other failure.
            response = ApiBase.fromException(e);
        }
        appointmentResponse.postValue(response);
        if (!response.successful) {
            ErrorLogUtil.logError("failed to getAppointmentById response: ", response,
                    "ReceptionViewModel");
            return;
        }

        try {
            JSONObject appointment = new JSONObject(response.responseBody);
            appointment.optLong("expertUserId");

            String statusCode = appointment.optString("status");
            CallStatus status = null;
            // Linear match of the status text against each CallStatus code; an unknown or absent
            // status leaves status null, which is reported as an unknown error.
            for (CallStatus value : CallStatus.values()) {
                if (value.code.equals(statusCode)) {
                    status = value;
                    break;
                }
            }

            if (status == null) {
                LogService.error("ReceptionViewModel", "fetchConfiguration failed to get appointment status: " + response);
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication()
                                .getApplicationContext())
                        .getString(R.string.jalromex_unknown_error));
                return;
            }

            // Finished appointments stop here: their status is posted and no reception config is
            // fetched.
            if (status == CallStatus.REJECT || status == CallStatus.COMPLETED) {
                appointmentStatus.postValue(status);
                return;
            }

            // The same id 2 is used for this fetch and for reading the boolean below.
            ApiResponse configResponse = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 2, currentUser.companyId);
            if (!configResponse.successful) {
                LogService.error("ReceptionViewModel", "maybeSkip failed to get reception page response: " + configResponse);
                showReceptionPage.postValue(false);
                return;
            }
            Boolean showStatus = ConfigurationUtil.getBooleanConfiguration(configResponse, 2);

            LogService.debug("ReceptionViewModel", "maybeSkip showReceptionPage: " + showStatus.booleanValue());
            showReceptionPage.postValue(showStatus);
        } catch (JSONException e) {
            LogService.error("ReceptionViewModel", "maybeSkip failed to parse appointment response: " + response, e);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication()
                            .getApplicationContext())
                    .getString(R.string.jalromex_unknown_error));
        }
    }

    /**
     * Marks the session online and, only if that succeeds, joins the room; a failure posts its
     * message as error text.
     */
    public final void goOnline() {
        SessionManager
                .getInstance()
                .online()
                .whenComplete((unused, err) -> {
                    if (err != null) {
                        LogService.error("ReceptionViewModel", "online error: ", err);
                        errorLiveData.postValue(err.getMessage());
                    } else {
                        joinRoom();
                    }
                });
    }

    /**
     * Completion handler for joinRoom. On success it calls inactivateUser for the session's room
     * with the session's current date; on failure it posts the error message.
     */
    public final void onJoinRoomComplete(Void unused, Throwable error) {
        if (error != null) {
            LogService.error("ReceptionViewModel", "joinRoom error: ", error);
            errorLiveData.postValue(error.getMessage());
        } else {
            SessionManager notifier = SessionManager.getInstance();
            SocketMessenger.getInstance().inactivateUser(notifier.currentUser.room, notifier.getCurrentDate());
        }
    }

    /**
     * Any exception in this method, including one thrown by connect, ends in a localized
     * unknown-error text.
     */
    public final void connectToSignalServer() {
        try {
            User currentUser = CurrentUserHolder.currentUser;
            if (currentUser == null) {
                LogService.error("ReceptionViewModel", "Current User returned null");
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication()
                                .getApplicationContext())
                        .getString(R.string.jalromex_unknown_error));
                return;
            }

            String username = currentUser.fullName;
            Long userId = currentUser.participantId;
            Long companyId = currentUser.companyId;
            Long appointmentId = currentUser.appointmentId;

            // Config id 1 supplies the signal server URL; the response is posted before its
            // success is checked.
            ApiResponse response = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 1, companyId);
            signalServerResponse.postValue(response);

            if (!response.successful) {
                LogService.error("ReceptionViewModel", "connectToSignalServer failed to get signal server url response: " + response);
                return;
            }

            // A null or empty URL stops here and posts a missing-configuration message naming
            // SIGNAL_SERVER_URL.
            String signalServerUrl = ConfigurationUtil.getStringConfiguration(response);
            if (TextUtils.isEmpty(signalServerUrl)) {
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication()
                                .getApplicationContext())
                        .getString(R.string.jalromex_missing_configuration, "SIGNAL_SERVER_URL"));
                return;
            }

            SignallingUserParser parser = new SignallingUserParser();
            parser.companyId = companyId;
            parser.fullName = username;
            parser.participantId = userId;
            // The signalling room is the appointment id, the same value passed to connect below.
            parser.room = appointmentId;

            SignallingUser signallingUser = new SignallingUser(parser);
            // Set before connect, so connection events raised during connect reach this model.
            SessionManager.getInstance().connectionListener = socketListener;
            SessionManager.getInstance().connect(
                    (Application) getApplication().getApplicationContext(),
                    signallingUser, signalServerUrl, appointmentId);

        } catch (Exception e) {
            LogService.error("ReceptionViewModel", "connectToSignalServer error: ", e);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication()
                            .getApplicationContext())
                    .getString(R.string.jalromex_unknown_error));
        }
    }
    //endregion
}
