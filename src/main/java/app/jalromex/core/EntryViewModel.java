/*
 * Drives the entry flow from session settings to a navigation target. startEntryFlowAsync runs
 * performTokenOperations on the background executor, which picks a branch from the mapped
 * useModule, obtains or reuses a token, validates the queue in two branches, and then calls
 * navigateTo. navigateTo, again on the executor, stores the token, fetches the current user and
 * posts the target to navigationTarget. Each server reply is also posted to its own LiveData. The
 * static SessionConfig fields are read and written throughout, so values such as queueCode and
 * accessToken that one step sets feed the next.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.data.net.TokenService;
import io.jalromex.enums.Language;
import io.jalromex.util.log.LogService;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class EntryViewModel extends BaseViewModel {

    /**
     * Holds the final destination; postValue is used because it is set from background threads.
     */
    public final MutableLiveData<NavigationTarget> navigationTarget = new MutableLiveData<>();

    /**
     * Each of these holds the raw response of one request, posted whether it succeeded or not.
     */
    public final MutableLiveData<ApiResponse> jwtDataResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> accessKeyTokenResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> apiKeyTokenResult = new MutableLiveData<>();

    public final MutableLiveData<ApiResponse> currentUserResult = new MutableLiveData<>();

    public EntryViewModel(Application application) {
        super(application);
    }

    /**
     * Called on the background executor from performTokenOperations. A failed reply is posted,
     * reported as an error and returns false. firstName is read with getString, so a reply without
     * it throws JSONException to the caller, while the other fields fall back to empty strings
     * through optString.
     */
    public final boolean fetchDataFromToken() throws JSONException {
        // get data from JwtToken
        ApiResponse response = TokenService.getDataFromJwtToken(SessionConfig.accessToken, SessionConfig.mobileServiceEndpoint);
        jwtDataResult.postValue(response);

        if (!response.successful) {
            LogService.error("EntryViewModel", "Could not get data from token: " + response);
            ASTEventManager.getInstance().notifyError(response.responseBody);
            return false;
        }

        JSONObject jsonObject = new JSONObject(response.responseBody);

        SessionConfig.queueCode = jsonObject.optString("queueCode");
        SessionConfig.firstName = jsonObject.getString("firstName");
        SessionConfig.lastName = jsonObject.optString("lastName");
        SessionConfig.email = jsonObject.optString("email");
        SessionConfig.phone = jsonObject.optString("phoneNo");
        SessionConfig.productName = jsonObject.optString("productName");
        // This becomes the session language that BaseActivity.onCreate and updateLocale read
        // later.
        SessionConfig.language = Language.getByCode(jsonObject.optString("preferredLanguage"));

        // save token
        TokenStorage.setAuthToken(getApplication().getApplicationContext(), SessionConfig.accessToken, SessionConfig.useModule);
        return true;
    }

    /** Like fetchTokenWithAccessKey: true only when a token was stored; on false the error is reported. */
    public final boolean fetchTokenWithApiKey() throws JSONException {
        // get token using apikey
        JSONObject params = new JSONObject();
        // The values come from SessionConfig, so fetchDataFromToken or the host must have filled
        // them first; org.json's put drops a key whose value is null instead of storing it.
        params.put("queueCode", SessionConfig.queueCode);
        params.put("preferredLanguage", SessionConfig.language);
        params.put("productName", SessionConfig.productName);
        params.put("firstName", SessionConfig.firstName);
        params.put("lastName", SessionConfig.lastName);
        params.put("email", SessionConfig.email);
        params.put("phoneNo", SessionConfig.phone);
        params.put("extUrlParam", SessionConfig.extUrlParam);


        ApiResponse response = TokenService.getTokenWithApiKeyAndExtraData(SessionConfig.apiKey, params, SessionConfig.mobileServiceEndpoint);
        apiKeyTokenResult.postValue(response);

        if (!response.successful) {
            LogService.error("EntryViewModel", "Could not get token using api key: " + response);
            ASTEventManager.getInstance().notifyError(response.responseBody);
            return false;
        } else if (TextUtils.isEmpty(response.responseBody)) {
            ASTEventManager.getInstance().notifyError("Could not get token using api key");
            // An empty body counts as failure but still opens the main application, where
            // navigateToDestination skips the user fetch.
            navigateTo(NavigationTarget.MainApplication);
            return false;
        }

        // The response body itself is the token string.
        SessionConfig.accessToken = response.responseBody;

        // save token
        TokenStorage.setAuthToken(getApplication().getApplicationContext(), SessionConfig.accessToken, SessionConfig.useModule);
        return true;
    }

    /**
     * Returns true only when a non-empty token was put into SessionConfig.accessToken. On false the
     * error has already been reported, and an empty body also opens the main application.
     */
    public final boolean fetchTokenWithAccessKey() {
        // get token using access key
        
        ApiResponse response = TokenService.getTokenWithAccessKey(SessionConfig.accessKey, SessionConfig.mobileServiceEndpoint);
        // Unlike the api-key path, this path does not persist the token; navigateToDestination
        // stores it before fetching the user.
        accessKeyTokenResult.postValue(response);
        if (!response.successful) {
            LogService.error("EntryViewModel", "Could not get token using access key: " + response);
            ASTEventManager.getInstance().notifyError(response.responseBody);
            return false;
        }

        if (TextUtils.isEmpty(response.responseBody)) {
            ASTEventManager.getInstance().notifyError("Could not get token using access key");
            navigateTo(NavigationTarget.MainApplication);
            return false;
        }

        SessionConfig.accessToken = response.responseBody;

        return true;
    }

    /**
     * Runs on the executor through checkQueueAsync and completes the future with true only for a
     * successful queue-info reply; neither branch completes it exceptionally.
     */
    public final void checkQueueInto(String queueCode, MainThreadSafeFuture<Boolean> future) {
        Context applicationContext = getApplication().getApplicationContext();
        ApiResponse response = QueueInfoFetcher.fetchQueueInfo(applicationContext, queueCode);
        if (response.successful) {
            LogService.debug("EntryViewModel", "Queue is defined, continue to video call flow");
            future.complete(true);
        } else {
            LogService.error("EntryViewModel", "Queue is not defined or has an error, cannot continue to video call flow");
            future.complete(false);
        }
    }

    public final void performTokenOperations() {

        try {
            // Branches on the ordinal that AudioDeviceMapper returns for the raw useModule value;
            // values without a case fall through without navigating anywhere.
            switch (AudioDeviceMapper.ordinalOf(SessionConfig.useModule)) {
                case 0:
                    // The access key is optional: with one, navigation waits for a token and stops
                    // on failure, and without one the flow goes on with whatever token the session
                    // already holds.
                    if (!TextUtils.isEmpty(SessionConfig.accessKey)) {
                        boolean result = fetchTokenWithAccessKey();
                        if (result) {
                            navigateTo(NavigationTarget.ASTCordova);
                        }
                    } else {
                        navigateTo(NavigationTarget.ASTCordova);
                    }
                    return;
                case 1:
                    // Falls back to the token persisted for this useModule when none was passed
                    // in.
                    if (TextUtils.isEmpty(SessionConfig.accessToken)) {
                        SessionConfig.accessToken = TokenStorage.getAuthToken(getApplication().getApplicationContext(), SessionConfig.useModule);
                    }
                    navigateTo(NavigationTarget.ASTCordova);
                    return;
                case 2:
                    // With no token yet, one is fetched with the api key; otherwise profile data
                    // is loaded from the given token. The queue is checked only if that step
                    // returned true. Example: an empty accessToken and a working api key store a
                    // new token, then validateQueue runs, and a true result leads
                    // onCordovaQueueValidated to open ASTCordova.
                    if (TextUtils.isEmpty(SessionConfig.accessToken) ? fetchTokenWithApiKey() : fetchDataFromToken()) {
                        validateQueue().whenComplete(this::onCordovaQueueValidated);
                    }
                    return;
                case 3:
                    // Same sequence as the branch above, but onVideoCallQueueValidated opens
                    // VideoCall.
                    if (TextUtils.isEmpty(SessionConfig.accessToken) ? fetchTokenWithApiKey() : fetchDataFromToken()) {
                        validateQueue().whenComplete(this::onVideoCallQueueValidated);
                    }
                    return;
                case 4:
                    if (!TextUtils.isEmpty(SessionConfig.accessKey)) {
                        boolean result = fetchTokenWithAccessKey();
                        if (result) {
                            navigateTo(NavigationTarget.VideoCall);
                        }
                    } else {
                        navigateTo(NavigationTarget.VideoCall);
                    }
                    return;
                case 5:
                    if (TextUtils.isEmpty(SessionConfig.accessToken)) {
                        SessionConfig.accessToken = TokenStorage.getAuthToken(getApplication().getApplicationContext(), SessionConfig.useModule);
                    }
                    navigateTo(NavigationTarget.C2cAgent);
                    return;
            }
        } catch (JSONException e) {
            // Only JSON errors from the fetch methods are caught here, and their message goes to
            // errorLiveData for the screen.
            errorLiveData.postValue(e.getMessage());
            LogService.error("EntryViewModel", "Error while performing token operations: ", e);
        }

    }

    /*
    * Completes with true only if the use module allows the video call flow
    * and the queue code refers to a defined queue.
    * */
    public final MainThreadSafeFuture<Boolean> validateQueue() {
        MainThreadSafeFuture<Boolean> future = new MainThreadSafeFuture<>();
        int useModule = SessionConfig.useModule;
        // Zero counts as unset.
        if (useModule == 0) {
            LogService.error("EntryViewModel", "Use module cannot be null");
            future.complete(false);
            return future;
        }
        // These checks read the raw SessionConfig value; only 3 and 4 go on to the queue check.
        if (useModule != 4 && useModule != 3) {
            LogService.debug("EntryViewModel", "Use module is not C2C_CLIENT, cannot continue to video call flow");
            future.complete(false);
        } else if (!TextUtils.isEmpty(SessionConfig.queueCode)) {
            LogService.debug("EntryViewModel", "Queue code not empty, check queue");
            // The error argument is ignored and r passed on, since checkQueueInto completes only
            // with true or false.
            checkQueueAsync(SessionConfig.queueCode).whenComplete((r, e) -> future.complete(r));
        } else {
            LogService.debug("EntryViewModel", "Queue code cannot be empty, cannot continue to video call flow");
            future.complete(false);
        }
        return future;
    }

    /**
     * Callback for validateQueue: an exception is posted as its message, false posts the localized
     * queue-not-found text, and true opens VideoCall.
     */
    public final void onVideoCallQueueValidated(Boolean valid, Throwable e) {
        if (e != null) {
            errorLiveData.postValue(e.getMessage());
            LogService.error("EntryViewModel", "Error while performing token operations: ", e);
            return;
        }
        if (valid) {
            navigateTo(NavigationTarget.VideoCall);
        } else {
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_queue_not_found));
        }
    }

    /**
     * Same handling as onVideoCallQueueValidated, but true opens ASTCordova.
     */
    public final void onCordovaQueueValidated(Boolean valid, Throwable e) {
        if (e != null) {
            errorLiveData.postValue(e.getMessage());
            LogService.error("EntryViewModel", "Error while performing token operations: ", e);
            return;
        }
        if (valid) {
            navigateTo(NavigationTarget.ASTCordova);
        } else {
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_queue_not_found));
        }
    }

    public final MainThreadSafeFuture<Boolean> checkQueueAsync(String queueCode) {
        MainThreadSafeFuture<Boolean> future = new MainThreadSafeFuture<>();
        // Moves the queue lookup off the calling thread; the caller gets the future at once.
        backgroundExecutor.execute(() -> checkQueueInto(queueCode, future));
        return future;
    }

    public final void startEntryFlowAsync() {
        backgroundExecutor.execute(this::performTokenOperations);
    }

    public final void navigateTo(NavigationTarget target) {
        // Every navigation goes through the executor, so the user fetch in navigateToDestination
        // never blocks the caller.
        backgroundExecutor.execute(() -> navigateToDestination(target));
    }

    public final void navigateToDestination(NavigationTarget target) {
        // The main application target, or an empty token, skips storing the token and fetching the
        // user and posts the target directly.
        if (!target.equals(NavigationTarget.MainApplication) && !TextUtils.isEmpty(SessionConfig.accessToken)) {
            TokenStorage.setAuthToken(getApplication().getApplicationContext(), SessionConfig.accessToken, SessionConfig.useModule);

            // fetch the current user with the stored token
            Context applicationContext = getApplication().getApplicationContext();
            // The token is stored first, then read back through getAuthToken for the request
            // body.
            String token = TokenStorage.getAuthToken(getApplication().getApplicationContext());
            ApiResponse response;
            try {
                String endpoint = EndpointPreferences.getMobileServiceEndpoint(applicationContext) + "/rest/api/tokenService/getDataFromJwtToken";
                Headers.Builder headers = new Headers.Builder().set("Content-Type", "text/plain");
                RequestBody body = RequestBody.create(MediaType.parse("text/plain"), token);
                // The token is sent as a plain-text body to the getDataFromJwtToken endpoint; any
                // exception becomes a failed response instead of escaping.
                response = HttpRequestUtil.sendAuthorizedRequest(applicationContext, endpoint, HttpMethod.POST, null, headers, body);
            } catch (Exception e) {
                response = ApiBase.fromException(e);
            }

            if (response.successful) {
                try {
                    // A reply that is not valid user JSON clears the user and turns the response
                    // into a failure.
                    CurrentUserHolder.currentUser = User.fromJson(response.responseBody);
                } catch (JSONException e) {
                    CurrentUserHolder.currentUser = null;
                    response = ApiBase.fromException(e);
                }
            } else {
                CurrentUserHolder.currentUser = null;
            }

            currentUserResult.postValue(response);

            // ASTCordova opens even when the user could not be loaded; any other target stops here
            // after logging, and nothing is posted to navigationTarget.
            if (response.successful || target == NavigationTarget.ASTCordova) {
                navigationTarget.postValue(target);
            } else {
                ErrorLogUtil.logError("Could not fetch current user: ", response, "EntryViewModel");
            }
        } else {
            navigationTarget.postValue(target);
        }
    }

    public final void updateLocaleAsync() {
        backgroundExecutor.execute(this::updateLocale);
    }

    /**
     * The result is only logged. SessionConfig.language must be set: it is read outside the try, so a
     * null language throws into the executor.
     */
    public final void updateLocale() {
        Context applicationContext = getApplication().getApplicationContext();
        String locale = SessionConfig.language.getCode();

        ApiResponse response;

        try {
            String endpoint = SessionConfig.mobileServiceEndpoint + "/rest/api/runtimeConfigurationRestService/updateLocale";
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "text/plain");
            // The language code is the entire request body.
            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), locale);
            response = HttpRequestUtil.sendAuthorizedRequest(applicationContext, endpoint, HttpMethod.POST, null, headers, body);

        } catch (Exception e) {
            response = ApiBase.fromException(e);
        }

        LogService.debug("EntryViewModel", "updateLocale: " + response);
    }

}
