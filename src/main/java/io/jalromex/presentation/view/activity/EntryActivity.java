/*
 * Control runs in a fixed order: onCreate installs the host's event handler, obtains
 * EntryViewModel and registers its observers, and only then parses the intent, so each LiveData
 * result already has a listener when startEntryFlowAsync runs. All launch settings pass through
 * static SessionConfig fields, which later code reads instead of the extras. The session id is
 * kept in shared preferences. Once the flow has started, the observer methods turn view model
 * results into navigation to other screens or into closures that carry localized messages.
 */
package io.jalromex.presentation.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.ViewModelProvider;

import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.ASTEventManager;
import app.jalromex.core.AudioDeviceMapper;
import app.jalromex.core.BaseActivity;
import app.jalromex.core.CallEvent;
import app.jalromex.core.EndpointPreferences;
import app.jalromex.core.EntryViewModel;
import app.jalromex.core.LocaleManager;
import app.jalromex.core.NavigationTarget;
import app.jalromex.core.ApiResponse;

import io.jalromex.BuildConfigHelper;
import io.jalromex.R;
import io.jalromex.enums.Language;
import io.jalromex.enums.SupportedMessagingServices;
import io.jalromex.event.JalromexEventHandler;
import io.jalromex.util.log.LogService;

import java.io.ByteArrayOutputStream;

/**
 * Entry point started by the host app with extras. It copies them into SessionConfig, checks the
 * credentials the chosen usage module needs, then either starts the entry flow or shows an error
 * closure.
 */
public class EntryActivity extends BaseActivity {

    private static final String C_SIMPLE_NAME = "EntryActivity";

    /**
     * Obtained through ViewModelProvider, so it is scoped to this activity and kept across
     * configuration changes. It must be assigned before observeViewModel and parseIntentAndStart
     * use it.
     */
    public EntryViewModel viewModel;

    /**
     * The lifecycle overrides only log the callback name and then delegate to BaseActivity.
     */
    @Override
    public final void onDestroy() {
        LogService.debug(C_SIMPLE_NAME, "onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        LogService.debug(C_SIMPLE_NAME, "onPause");
        super.onPause();
    }

    @Override
    public final void onStart() {
        LogService.debug(C_SIMPLE_NAME, "onStart");
        super.onStart();
    }

    @Override
    public final void onResume() {
        LogService.debug(C_SIMPLE_NAME, "onResume");
        super.onResume();
    }

    @Override
    public final void onStop() {
        LogService.debug(C_SIMPLE_NAME, "onStop");
        super.onStop();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // the host app names its event handler class in the manifest meta-data
        ASTEventManager eventManager = ASTEventManager.getInstance();
        Context applicationContext = getApplicationContext();
        try {
            // metaData is null when the application declares no meta-data, so getString then
            // throws and the catch below logs it. A missing key yields null and takes the warning
            // branch instead.
            String handlerClassName = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("io.jalromex.JalromexEventHandler");
            if (handlerClassName != null) {
                // The named class needs a public no-argument constructor. A missing class or a
                // failing constructor also ends in the catch, which leaves eventHandler unchanged.
                Object handler = Class.forName(handlerClassName).newInstance();
                // A class that does not implement JalromexEventHandler is dropped without a log
                // entry.
                if (handler instanceof JalromexEventHandler) {
                    eventManager.eventHandler = (JalromexEventHandler) handler;
                    LogService.debug("ASTEventManager", "Setting up Jalromex Event Handler: " + eventManager.eventHandler);
                }
            } else {
                LogService.warning("ASTEventManager",
                        "No class found for Jalromex Event Handler, not setting up JalromexEventHandler");
            }
        } catch (Exception e) {
            LogService.error("ASTEventManager", "Could not get Jalromex Event Handler implementation class", e);
        }

        LogService.debug(C_SIMPLE_NAME, "onCreate");

        BuildConfigHelper.setVersionName(this);
        // The view model and its observers are set up before parsing, because parseIntentAndStart
        // may start the entry flow at once and its results need a listener.
        viewModel = new ViewModelProvider(this).get(EntryViewModel.class);
        observeViewModel();
        // onCreate runs on the UI thread, so runOnUiThread executes the parse immediately instead
        // of queueing it. Parsing, setContentView and the flow start therefore all happen before
        // super.onCreate is called.
        runOnUiThread(this::parseIntentAndStart);
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads every extra, writes it to SessionConfig, then validates the credentials by module.
     * Each path that does not start the flow ends in an ERROR closure, and an unknown useModule
     * value throws.
     */
    public final void parseIntentAndStart() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            // Without extras, nothing is written to SessionConfig or to preferences, and no layout
            // is set.
            ActivityNavigator.showClosure((Activity) this, CallEvent.ERROR, (Integer) null);
            return;
        }

        // An absent key gives VIDEO_CALL, which maps to 1 below.
        String useModuleString = extras.getString("useModule", "VIDEO_CALL");
        if (useModuleString == null) {
            throw new NullPointerException("Name is null");
        }

        // usage module kept as a number, 0 stands for none
        int usageModule;
        // Matching is exact and case sensitive, so "video_call" reaches the else branch and
        // throws. The exception is not caught in this method.
        if (useModuleString.equals("VIDEO_CALL")) {
            usageModule = 1;
        } else if (useModuleString.equals("C2C_AGENT")) {
            usageModule = 2;
        } else if (useModuleString.equals("C2C_CLIENT")) {
            usageModule = 3;
        } else if (useModuleString.equals("C2C_CLIENT_NATIVE")) {
            usageModule = 4;
        } else if (useModuleString.equals("VIDEO_CALL_NATIVE")) {
            usageModule = 5;
        } else if (useModuleString.equals("C2C_AGENT_NATIVE")) {
            usageModule = 6;
        } else {
            throw new IllegalArgumentException("No enum constant io.jalromex.enums.UsageModule."
                    .concat(useModuleString));
        }

        // Absent string extras read as null. The checks further down use TextUtils.isEmpty, which
        // treats null and "" alike.
        String accessToken = extras.getString("accessToken");

        String accessKey = extras.getString("accessKey");

        String mobileServiceEndpoint = extras.getString("mobileServiceEndpoint");

        String apiKey = extras.getString("apiKey");

        String queueCode = extras.getString("queueCode");

        Language language = Language.getByCode(extras.getString("language"));

        String productName = extras.getString("productName");

        String firstName = extras.getString("firstName");

        String lastName = extras.getString("lastName");

        String email = extras.getString("email");

        String phone = extras.getString("phone");

        String pushToken = extras.getString("pushToken");

        String extUrlParam = extras.getString("extUrlParam");

        String eventHandlerToken = extras.getString("eventHandlerToken");

        String customParameter = extras.getString("customParameter");

        // Absent resource ids read as 0 and an absent isNotificationBased reads as false. The
        // other booleans carry explicit defaults.
        int notificationIconResourceId = extras.getInt("notificationIconResourceId");

        int splashScreenResourceId = extras.getInt("splashScreenResourceId");

        int waitingScreenResourceId = extras.getInt("waitingScreenResourceId");

        int externalLogoResourceId = extras.getInt("externalLogoResourceId");

        boolean isNotificationBased = extras.getBoolean("isNotificationBased");

        boolean redirectToMainApplication = extras.getBoolean("redirectToMainApplication", true);

        boolean removeTaskOnFinish = extras.getBoolean("removeTaskOnFinish", false);

        boolean isCameraEnabled = extras.getBoolean("isCameraEnabled", true);

        boolean disableScreenCapture = extras.getBoolean("disableScreenCapture", false);

        boolean isPipEnabled = extras.getBoolean("isPipEnabled", true);

        String sessionId = extras.getString("sessionId");

        // Each field below is overwritten on every launch, so values the host omits become null, 0
        // or their defaults instead of keeping a previous session's values.
        SessionConfig.useModule = usageModule;
        SessionConfig.accessToken = accessToken;
        SessionConfig.accessKey = accessKey;
        SessionConfig.mobileServiceEndpoint = mobileServiceEndpoint;
        SessionConfig.apiKey = apiKey;
        SessionConfig.queueCode = queueCode;
        SessionConfig.language = language;
        SessionConfig.productName = productName;
        SessionConfig.firstName = firstName;
        SessionConfig.lastName = lastName;
        SessionConfig.email = email;
        SessionConfig.phone = phone;
        SessionConfig.pushToken = pushToken;
        SessionConfig.extUrlParam = extUrlParam;
        SessionConfig.eventHandlerToken = eventHandlerToken;
        SessionConfig.notificationIconResourceId = notificationIconResourceId;
        SessionConfig.splashScreenResourceId = splashScreenResourceId;
        SessionConfig.waitingScreenResourceId = waitingScreenResourceId;
        SessionConfig.notificationBased = isNotificationBased;
        SessionConfig.redirectToMainApplication = redirectToMainApplication;
        SessionConfig.cameraEnabled = isCameraEnabled;
        SessionConfig.disableScreenCapture = disableScreenCapture;
        SessionConfig.pipEnabled = isPipEnabled;
        SessionConfig.externalLogoResourceId = externalLogoResourceId;
        SessionConfig.customParameter = customParameter;

        // save the session id to preferences
        Context ctx = getApplicationContext();
        // Readers of the session id must open this same file, e.g.
        // "com.example.app_jalromex_pref". A null sessionId clears the key, since putString with
        // null acts as remove. apply writes to disk in the background.
        SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        sp.edit().putString("session_id", sessionId).apply();

        // Defaults to GOOGLE_MESSAGING; the extra replaces it only when it is present and can be
        // read.
        SupportedMessagingServices supportedMessagingServices = SupportedMessagingServices.GOOGLE_MESSAGING;
        // The layout is set only once extras exist, so the no-extras path closes without inflating
        // it.
        setContentView(R.layout.activity_entry);

        try {
            // From API 33 the typed getSerializable overload is used, and older releases use the
            // untyped one with a cast. In both cases any exception is logged and the default is
            // kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (extras.getSerializable("supportedMessagingService", SupportedMessagingServices.class) != null) {
                    supportedMessagingServices = (SupportedMessagingServices) extras.getSerializable("supportedMessagingService", SupportedMessagingServices.class);
                } else {
                    LogService.debug(C_SIMPLE_NAME, "supportedMessagingService is not set. Using default value.");
                }
            } else {
                if (extras.getSerializable("supportedMessagingService") != null) {
                    supportedMessagingServices = (SupportedMessagingServices) extras.getSerializable("supportedMessagingService");
                } else {
                    LogService.debug(C_SIMPLE_NAME, "supportedMessagingService is not set. Using default value.");
                }
            }

        } catch (Exception ignored) {
            LogService.error(C_SIMPLE_NAME, "Error while setting supportedMessagingService", ignored);
        }

        // Assigned even when reading failed, so a previous session's choice never carries over.
        SessionConfig.supportedMessagingService = supportedMessagingServices;

        // Zero means no logo, and SessionConfig.externalLogoBase64 is then left as it was. PNG is
        // lossless, so the quality of 100 is ignored. Base64.DEFAULT breaks the output into lines
        // and adds a trailing newline.
        if (externalLogoResourceId != 0) {
            Bitmap loadedExternalLogo = BitmapFactory.decodeResource(getResources(), externalLogoResourceId);

            // A resource that does not decode as a bitmap leaves externalLogoBase64 as it was.
            if (loadedExternalLogo != null) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                loadedExternalLogo.compress(Bitmap.CompressFormat.PNG, 100, bas);
                byte[] sourceLogoCopiedAsByteArray = bas.toByteArray();

                String externalLogoBase64 = Base64.encodeToString(sourceLogoCopiedAsByteArray, Base64.DEFAULT);

                SessionConfig.externalLogoBase64 = externalLogoBase64;
            }
        }

        viewModel.updateLocaleAsync();

        // usageModule is 1 to 6 at this point, since unmatched names threw above.
        // AudioDeviceMapper.ordinalOf turns it into the value that selects one of three credential
        // rules.
        int module = SessionConfig.useModule;
        if (module != 0) {
            // A group whose checks pass saves the endpoint through EndpointPreferences, starts the
            // flow and returns. Each failed check logs and breaks to the shared ERROR closure
            // after the switch, as does a value with no case.
            switch (AudioDeviceMapper.ordinalOf(module)) {
                case 0:
                case 4:
                    // needs an endpoint and an access token or access key
                    if (TextUtils.isEmpty(SessionConfig.mobileServiceEndpoint)) {
                        LogService.error("EntryViewModel", "mobileServiceEndpoint cannot be null or empty");
                    } else if (!TextUtils.isEmpty(SessionConfig.accessToken) || !TextUtils.isEmpty(SessionConfig.accessKey)) {
                        EndpointPreferences.setMobileServiceEndpoint(this, SessionConfig.mobileServiceEndpoint);
                        viewModel.startEntryFlowAsync();
                        return;
                    } else {
                        LogService.error("EntryViewModel",
                                "Both accessToken and accessKey cannot be null or empty at the same time");
                    }
                    break;

                case 1:
                case 5:
                    // needs only an endpoint
                    if (TextUtils.isEmpty(SessionConfig.mobileServiceEndpoint)) {
                        LogService.error("EntryViewModel", "mobileServiceEndpoint cannot be null or empty");
                        break;
                    }
                    EndpointPreferences.setMobileServiceEndpoint(this, SessionConfig.mobileServiceEndpoint);
                    viewModel.startEntryFlowAsync();
                    return;

                case 2:
                case 3:
                    // needs an endpoint and a token or an api key with a queue code
                    if (TextUtils.isEmpty(SessionConfig.mobileServiceEndpoint)) {
                        LogService.error("EntryViewModel",
                                "Mobile Service Endpoint cannot be null or empty");
                        break;
                    }
                    // Example: apiKey "k" with an empty queueCode fails the next check.
                    // accessToken alone, with no apiKey, passes both checks, since the queue code
                    // is required only alongside an api key.
                    if (TextUtils.isEmpty(SessionConfig.apiKey) && TextUtils.isEmpty(SessionConfig.accessToken)) {
                        LogService.error("EntryViewModel",
                                "Both token and Api Key cannot be null or empty at the same time");
                        break;
                    }
                    if (!TextUtils.isEmpty(SessionConfig.apiKey) && TextUtils.isEmpty(SessionConfig.queueCode)) {
                        LogService.error("EntryViewModel",
                                "Queue Code cannot be null while using Api Key");
                        break;
                    }
                    EndpointPreferences.setMobileServiceEndpoint(this, SessionConfig.mobileServiceEndpoint);
                    viewModel.startEntryFlowAsync();
                    return;

                default:
                    break;
            }
        }
        // Reached when the extras fail their module's checks or the value matches no case.
        ActivityNavigator.showClosure((Activity) this, CallEvent.ERROR, (Integer) null);
    }

    /**
     * Each observer is bound to this activity's lifecycle, so a result posted while the activity
     * is stopped is delivered, as the latest value only, once it is started again.
     */
    public final void observeViewModel() {
        // JWT and current-user results are passed straight to BaseActivity.showResultError.
        viewModel.jwtDataResult.observe(this, result -> showResultError(result, true));
        viewModel.apiKeyTokenResult.observe(this, this::handleApiKeyResult);
        viewModel.accessKeyTokenResult.observe(this, this::handleAccessKeyResult);
        viewModel.navigationTarget.observe(this, this::handleNavigation);
        viewModel.currentUserResult.observe(this, result -> showResultError(result, true));
        // A plain error message closes the screen with an ERROR event and that text.
        viewModel.errorLiveData.observe(this, message ->
                ActivityNavigator.showClosureMessage(this, CallEvent.ERROR, message));
    }

    /**
     * Routes by ordinal, so reordering the NavigationTarget constants changes which screen each
     * target opens. Ordinal 0 closes with an error, 1 brings ASTCordovaActivity forward with
     * REORDER_TO_FRONT, 2 and 3 open PermissionActivity, and any other ordinal does nothing.
     */
    public final void handleNavigation(NavigationTarget destination) {
        switch (destination.ordinal()) {
            case 0:
                ActivityNavigator.showClosure((Activity) this, CallEvent.ERROR, (Integer) null);
                break;

            case 1:
                ActivityNavigator.launchActivity(this, ASTCordovaActivity.class, null, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;

            case 2:
            case 3:
                ActivityNavigator.launchActivity(this, PermissionActivity.class);
                break;

            default:
                break;
        }
    }

    /**
     * A 404 status gets its own closure event and a localized access-key message. Every other
     * status goes to showResultError, like the JWT results.
     */
    public final void handleAccessKeyResult(ApiResponse result) {
        if (result.statusCode == 404) {
            String message = LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_access_key_not_found);
            ActivityNavigator.showClosureMessage(this, CallEvent.ACCESS_KEY_NOT_FOUND, message);
        } else {
            showResultError(result, true);
        }
    }

    /**
     * Same handling as handleAccessKeyResult but for the api-key request; only the closure event
     * and the string differ.
     */
    public final void handleApiKeyResult(ApiResponse result) {
        if (result.statusCode == 404) {
            String message = LocaleManager.getInstance().getLocalizedResources(this).getString(R.string.jalromex_api_key_not_found);
            ActivityNavigator.showClosureMessage(this, CallEvent.API_KEY_NOT_FOUND, message);
        } else {
            showResultError(result, true);
        }
    }
}
