/*
 * Backs a queue screen: each load or start method hands a network task to backgroundExecutor, and
 * the task publishes its result or failure through a MutableLiveData field with postValue, which
 * accepts calls from background threads. Queue membership, agent substatuses and a boolean agent
 * configuration are fetched over authorized REST calls. connectToSignalServer reads the signal
 * server URL from company configuration and opens the session through the SessionManager
 * singleton, with queueStatusObserver as its listener. checkAgentOnline asks SocketMessenger for
 * the agent's status and announces the agent online when none is returned.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueueViewModel extends BaseViewModel {
    /**
     * Null means the load failed; an empty list means the user has no queues.
     */
    public final MutableLiveData<List<Queue>> queues;
    public final MutableLiveData<ApiResponse> signalServerResponse;
    public final MutableLiveData<SignallingUser> onlineStatus;
    public final MutableLiveData<String> companyConfigStatus;
    public final MutableLiveData<Boolean> socketReplaced;
    public final MutableLiveData<BaseStateModel<Boolean>> sessionStates;
    public final MutableLiveData<ReconnectState> callStates;
    public final MutableLiveData<Void> signalStates;
    public final MutableLiveData<BaseStateModel<Boolean>> mediaStates;

    /**
     * Holds the last fetched page of substatuses, or null after a failed request or parse.
     */
    public final MutableLiveData<SubStatusPage> substatuses;
    public final MutableLiveData<Boolean> agentConfigurations;
    /**
     * Installed as SessionManager's connection listener just before connecting.
     */
    public final QueueConnectionListener queueStatusObserver;
    public final QueueListener agentConfigObserver;
    /**
     * Localized text for failures in the signal connection and configuration steps, or the raw
     * error message from checkAgentOnline.
     */
    public final MutableLiveData<String> errorMessage;

    public QueueViewModel(Application application) {
        super(application);
        queues = new MutableLiveData<>();
        signalServerResponse = new MutableLiveData<>();
        onlineStatus = new MutableLiveData<>();
        companyConfigStatus = new MutableLiveData<>();
        socketReplaced = new MutableLiveData<>();
        sessionStates = new MutableLiveData<>();
        callStates = new MutableLiveData<>();
        signalStates = new MutableLiveData<>();
        mediaStates = new MutableLiveData<>();
        substatuses = new MutableLiveData<>();
        agentConfigurations = new MutableLiveData<>();

        errorMessage = new MutableLiveData<>();

        queueStatusObserver = new QueueConnectionListener(this);
        agentConfigObserver = new QueueListener(this);
    }

    /**
     * startIndex is passed through unchanged as the page offset; the page size is fixed at 20.
     */
    public final void loadSubstatuses(final int startIndex) {
        LogService.debug("QueueViewModel", "getAgentSubstatuses");
        backgroundExecutor.execute(() -> fetchAgentSubstatuses(startIndex));
    }

    public final void fetchAgentSubstatuses(final int startIndex) {
        try {
            final JSONObject queries;
            final int numberOfRecords = 20;
            final JSONArray languages = new JSONArray()
                    .put(SessionConfig.language.name());

            // Request body for startIndex 40:
            // {"startIndex":40,"numberOfRecords":20,"field":{"languageTypes":[current language
            // enum name]}}.
            queries = new JSONObject()
                    .put("startIndex", startIndex)
                    .put("numberOfRecords", numberOfRecords)
                    .put("field", new JSONObject()
                            .put("languageTypes", languages)
                    );

            final ApiResponse response = AgentSubStatusApi.searchSubStatuses(getApplication().getApplicationContext(), queries);

            // Only JSON errors are caught here; a successful body is parsed whole and posted, and
            // the result of SubStatusPage.fromJson may itself be null.
            if (response.successful) {
                final JSONObject jsonObject = new JSONObject(response.responseBody);
                final @Nullable SubStatusPage fromJson = SubStatusPage.fromJson(jsonObject);
                substatuses.postValue(fromJson);
            } else {
                LogService.error("QueueViewModel", "Failed to getAgentSubstatuses response: " + response);
                substatuses.postValue(null);
            }

        } catch (JSONException ex) {
            substatuses.postValue(null);
            LogService.error("QueueViewModel", "Failed to getAgentSubstatuses", ex);
        }
    }

    public final void startSignalConnection() {
        backgroundExecutor.execute(this::connectToSignalServer);
    }

    public final void loadAgentConfigurations() {
        LogService.debug("QueueViewModel", "fetchAgentConfigurations");
        backgroundExecutor.execute(this::fetchAgentConfigurations);
    }

    public final void loadQueuesOfLoggedInUser() {
        LogService.debug("QueueViewModel", "findQueuesOfLoggedInUser");
        backgroundExecutor.execute(this::findQueuesOfLoggedInUser);
    }

    /**
     * Runs the request on the calling thread; loadQueuesOfLoggedInUser is the entry point that
     * moves it to the background.
     */
    public final void findQueuesOfLoggedInUser() {
        LogService.debug("QueueViewModel", "findQueuesOfLoggedInUser");
        try {
            Context context = getApplication().getApplicationContext();
            ApiResponse response = null;
            try {
                String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/queueUserMapService/getQueuesOfLoggedInUser";

                response = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, null, null);
            } catch (Exception ex) {
                // A request exception is turned into an ApiResponse instead of being thrown, so it
                // reaches the success check below.
                response = ApiBase.fromException(ex);
            }

            if (response.successful) {
                LogService.debug("QueueViewModel", "findQueuesOfLoggedInUser response: " + response);
                final JSONArray jsonArray = new JSONArray(response.responseBody);

                List<Queue> fromJson;
                if (jsonArray.length() > 0) {
                    fromJson = new ArrayList<>();
                    for (int index = 0; index < jsonArray.length(); index++) {
                        try {
                            fromJson.add(Queue.fromJson(jsonArray.getJSONObject(index)));
                        } catch (JSONException ex) {
                            // one unparsable entry discards the whole list
                            LogService.error("Queue", "Error parsing queue from JSON array");
                            fromJson = null;
                            break;
                        }
                    }
                } else {
                    // An empty array posts an empty list, which keeps null reserved for failures.
                    fromJson = new ArrayList<>();
                }
                queues.postValue(fromJson);
            } else {
                LogService.error("QueueViewModel", "failed to findQueuesOfLoggedInUser response: " + response);
                queues.postValue(null);
            }

        } catch (JSONException ex) {
            queues.postValue(null);
            LogService.error("QueueViewModel", "failed to findQueuesOfLoggedInUser", ex);
        }
    }

    /**
     * Requires CurrentUserHolder.currentUser to be set; the URL comes from configuration group 1
     * for the user's company.
     */
    public final void connectToSignalServer() {
        try {
            final User user = CurrentUserHolder.currentUser;

            if (user == null) {
                LogService.error("QueueViewModel", "Current User returned null");
                errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
                return;
            }

            final String userName = user.fullName;
            final Long participantId = user.participantId;
            final Long companyId = user.companyId;
            final Long appointmentId = user.appointmentId;

            final ApiResponse response = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 1, companyId);

            // The raw response is posted before the success check, so observers see failures as
            // well as successes.
            signalServerResponse.postValue(response);

            if (!response.successful) {
                LogService.error("QueueViewModel", "connectToSignalServer failed to get signal server url response: " + response);
                return;
            }

            final String signalServerUrl = ConfigurationUtil.getStringConfiguration(response);

            // TextUtils.isEmpty covers both a null and an empty URL; the error text names the
            // missing key SIGNAL_SERVER_URL.
            if (TextUtils.isEmpty(signalServerUrl)) {
                errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_missing_configuration, "SIGNAL_SERVER_URL"));
                return;
            }

            final SignallingUserParser userParser = new SignallingUserParser();
            userParser.companyId = companyId;
            userParser.fullName = userName;
            userParser.participantId = participantId;
            // The appointment id serves as the signalling room and is also passed to connect.
            userParser.room = appointmentId;
            final SignallingUser signallingUser = new SignallingUser(userParser);
            // Setting the listener before connect lets connection callbacks reach this view
            // model's observer.
            SessionManager.getInstance().connectionListener = queueStatusObserver;
            SessionManager.getInstance().connect((Application) getApplication().getApplicationContext(), signallingUser, signalServerUrl, appointmentId);
        } catch (Exception ex) {
            LogService.error("QueueViewModel", "connectToSignalServer error: ", ex);
            errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
        }
    }

    public final void fetchAgentConfigurations() {
        try {
            final User user = CurrentUserHolder.currentUser;

            if (user == null) {
                LogService.error("QueueViewModel", "Current User returned null");
                errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
                return;
            }

            // Configuration group 11 for the user's company; key 20 is then read from the response
            // as a boolean.
            final ApiResponse response = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 11, user.companyId);
            if (!response.successful) {
                LogService.error("QueueViewModel", "Failed to get agent configuration response: " + response);
                // Failures post false, so observers receive false both when the setting is off and
                // when it could not be loaded.
                agentConfigurations.postValue(false);
                return;
            }

            final Boolean configurationUtil = ConfigurationUtil.getBooleanConfiguration(response, 20);
            agentConfigurations.postValue(configurationUtil);
        } catch (Exception ex) {
            agentConfigurations.postValue(false);
            LogService.error("QueueViewModel", "fetchCompanyConfigurations error: ", ex);
        }
    }

    /**
     * Static, so it can be called without a view model instance; it reads the token and the
     * signalling user from SessionManager.
     */
    public static void notifyAgentOnline() {
        LogService.debug("QueueViewModel", "agentOnline");
        final SessionManager manager = SessionManager.getInstance();
        final String token = TokenStorage.getAuthToken(manager.context, SessionConfig.useModule);
        final SocketMessenger messenger = SocketMessenger.getInstance();
        final SignallingUser user = manager.currentUser;
        try {
            final JSONObject payload = new JSONObject();
            payload.put("options", user.toJsonObject());
            payload.put("token", token);
            // The event carries three arguments: a payload holding the user's JSON and the token,
            // the token again, and the client type "MOBILE".
            messenger.socket.emit("agent_online", new Object[]{payload, token, "MOBILE"});
        } catch (Exception ex) {
            // An exception, including one from a missing current user, is only logged, so callers
            // get no failure signal.
            LogService.error("SocketMessenger", "agentOnline", ex);
        }
    }

    public final void checkAgentOnline() {
        final SessionManager manager = SessionManager.getInstance();
        final SignallingUser user = manager.currentUser;

        // The lambda's onlineStatus parameter shadows the field, which is why the field is reached
        // through this.
        SocketMessenger.getInstance().checkAgentOnline(user).whenComplete((onlineStatus, error) -> {
            if (error != null) {
                LogService.error("QueueViewModel", "checkAgentOnline error: ", error);
                this.errorMessage.postValue(error.getMessage());
            } else if (onlineStatus == null) {
                notifyAgentOnline();
            } else {
                this.onlineStatus.postValue(onlineStatus);
            }
        });
    }
}
