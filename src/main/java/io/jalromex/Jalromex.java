/*
 * Launches the SDK's session screens and reports on or controls a running session. Each public
 * init method reads a JalromexOptions, rejects the call when a required string is null or empty,
 * copies the settings into extras of an Intent aimed at EntryActivity, and starts it. The
 * "useModule" extra names the flow: C2C_AGENT, C2C_CLIENT, their _NATIVE forms, VIDEO_CALL or
 * VIDEO_CALL_NATIVE. Before any validation, each launcher registers one shared ActivityLogger on
 * the Application, guarded by a static flag. The remaining methods check a JWT off the calling
 * thread, broadcast a close request, and use the static RuntimeFlags to decide whether the SDK is
 * open and which activity to bring back.
 */
package io.jalromex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.jalromex.core.ActivityLogger;
import app.jalromex.core.TokenStorage;
import app.jalromex.core.JwtTokenValidator;
import app.jalromex.core.RuntimeFlags;
import app.jalromex.core.ActivityNavigator;
import app.jalromex.core.SessionConfig;
import app.jalromex.core.StringUtils;

import io.jalromex.enums.Language;
import io.jalromex.enums.SupportedMessagingServices;
import io.jalromex.presentation.view.activity.ASTCordovaActivity;
import io.jalromex.presentation.view.activity.EntryActivity;
import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

import java.util.concurrent.CompletableFuture;

/***
 *
 * This is the main class of Jalromex.
 */

public class Jalromex {

	/**
	 * Log tag for every LogService call in this class, so all entries from this entry point can be
	 * filtered together.
	 */
	private final static String TAG = "Jalromex";

	/**
	 * One instance is shared by all launchers, so registering it once per process is enough for
	 * every activity to reach this logger.
	 */
	private static final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLogger();

	/**
	 * Process-wide guard read and set only by registerActivityLifecycleCallbacks. It stays false
	 * after a failed registration, so the next launcher call tries again.
	 */
	private static boolean isActivityLifeCycleCallbacksRegistered = false;
	/**
	 * Initializes jalromex connect to connect module in agent mode.
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions This option is used to provide the C2C session params.
	 */
	public static void initC2CModuleAsAgent(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initC2CModuleAsAgent");

		// Registration happens before the endpoint check, so even a call that is rejected below
		// leaves the lifecycle callbacks installed.
		registerActivityLifecycleCallbacks(context);

		String accessToken = jalromexOptions.accessToken;
		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		// The deprecated fcmToken is only a fallback. With pushToken "abc" and fcmToken "xyz" the
		// extra is "abc". With pushToken null it is "xyz". An empty pushToken is not null, so it
		// is kept as is.
		String pushToken = jalromexOptions.pushToken == null ? jalromexOptions.fcmToken : jalromexOptions.pushToken;
		SupportedMessagingServices supportedMessagingServices = jalromexOptions.supportedMessagingService;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isNotificationBased = jalromexOptions.isNotificationBased;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		// The agent flow requires only the endpoint. A null or empty accessToken is still put into
		// the intent unchecked and is left for EntryActivity to deal with.
		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		// Every launcher targets EntryActivity. The flow is chosen by the useModule string, not by
		// the activity class.
		Intent intent = new Intent(context, EntryActivity.class);
		// Identifies the web-based agent flow. initNativeC2CModuleAsAgent sends the same extras
		// under C2C_AGENT_NATIVE.
		intent.putExtra("useModule", "C2C_AGENT");
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("supportedMessagingService", supportedMessagingServices);
		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("externalLogoResourceId", jalromexOptions.externalLogoResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isNotificationBased",isNotificationBased);
		intent.putExtra("isPipEnabled", isPipEnabled);
		// Of all the launchers, only this one forwards sessionId. Setting it in options has no
		// effect on the other init methods.
		intent.putExtra("sessionId", jalromexOptions.sessionId);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);

		// preferredLanguage takes precedence. The deprecated language string is used only when
		// preferredLanguage is null, and it is passed through Language.getByCode(...).getCode() so
		// the extra always holds a code produced by the enum.
		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		// setFlags replaces every flag on the intent with the caller's intentFlags. The default of
		// 0 leaves no flags until the next line.
		intent.setFlags(jalromexOptions.intentFlags);

		// Must come after setFlags, or it would be wiped. Android requires NEW_TASK when
		// startActivity is called from a non-Activity context, so the caller's flags can never
		// remove it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(intent);
	}

	/**
	 * Checks that the current jwt token is valid.
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 * @param cryptoKey This parameter contains the key the token is validated against
	 * @param  token This field contains the token to be optionally validated. It this field is not specified, the SDK will attempt to read the token from its own internal storage.
	 */
	public static CompletableFuture<Boolean> c2cAgentModuleHasValidToken(final Context context, final String cryptoKey, final String token) {
		// Returns at once. The work below runs in supplyAsync without an executor, so it uses
		// ForkJoinPool.commonPool, and callers must read the result through the future.
		LogService.debug(TAG, "c2cAgentModuleHasValidToken");
		return CompletableFuture.supplyAsync(() -> {
			// The token argument is optional. When it is null or empty, the token saved under key
			// 2 in TokenStorage is used instead.
			String authToken = token;

			if (StringUtils.isNullOrEmpty(authToken)) {
				authToken = TokenStorage.getAuthToken(context, 2);
			}

			// This line sets the shared SessionConfig.useModule to 2 as a side effect, before
			// validation and even when no token is found, so the check also changes global session
			// state.
			SessionConfig.useModule = 2;

			if(!StringUtils.isNullOrEmpty(authToken)) {
				try {
					// The future completes with whatever JwtTokenValidator returns for this token
					// and cryptoKey. Any exception it throws is logged and turns into false
					// instead of completing the future exceptionally.
					return JwtTokenValidator.isJwtTokenValid(context, authToken, cryptoKey);
				} catch (Exception e) {
					LogService.error(TAG, "isJwtTokenValid", e);
				}
			} else {
				LogService.error(TAG, "Token null or empty");
			}
			// Reached when no token was found in either place or when validation threw. Callers
			// therefore cannot tell a missing token from an invalid one.
			return false;
		});
	}
	
	/**
	 * This method closes sdk programmatically.
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 *
	 * @see Jalromex#resumeSdk(Context)
	 */
	public static void closeExternally(Context context) {
		LogService.warning(TAG, "close sdk externally");

		// The broadcast is sent while holding ActivityNavigator.lock, so it cannot interleave with other
		// code that synchronizes on the same lock.
		synchronized (ActivityNavigator.lock) {
			Intent i = new Intent("io.jalromex.CLOSE_JALROMEX");
			// Sent through the application context, so the broadcast does not depend on the
			// lifetime of the caller's activity. Any receiver registered for this action handles
			// the actual close.
			context.getApplicationContext().sendBroadcast(i);
		}
	}

	/**
	 * This method starts session of Client C2C with the agent using the ApiKey and QueueCode.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initC2CModuleAsClientWithApiKey(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initC2CModuleAsClientWithApiKey");

		// Same one-time lifecycle registration as the other launchers. It runs before the checks
		// below, whatever their outcome.
		registerActivityLifecycleCallbacks(context);

		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String apiKey = jalromexOptions.apiKey;
		String queueCode = jalromexOptions.queueCode;
		String pushToken = jalromexOptions.pushToken;
		String firstName = jalromexOptions.firstName;
		String lastName = jalromexOptions.lastName;
		String email = jalromexOptions.email;
		String phone = jalromexOptions.phone;
		String productName = jalromexOptions.productName;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		Language preferredLanguage = jalromexOptions.preferredLanguage;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;

		// Three required strings are checked in this order, and each failure logs one message and
		// returns without starting anything. With endpoint set, apiKey empty and queueCode empty,
		// only "Api Key cannot be empty" is logged.
		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(apiKey)){
			LogService.error(TAG, "Api Key cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(queueCode)){
			LogService.error(TAG, "Queue Code cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// Identifies the web-based client flow. Both client launchers use C2C_CLIENT. The API-key
		// path carries apiKey and queueCode, while the token path carries accessToken.
		intent.putExtra("useModule", "C2C_CLIENT");
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("apiKey", apiKey);
		intent.putExtra("queueCode", queueCode);

		// The contact fields are optional and are forwarded unchecked, so any of them may reach
		// EntryActivity as null.
		intent.putExtra("firstName", firstName);
		intent.putExtra("lastName", lastName);
		intent.putExtra("email", email);
		intent.putExtra("phone", phone);
		intent.putExtra("productName", productName);

		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		// customParameter and extUrlParam are forwarded only by the client launchers. The agent
		// and video call launchers ignore them.
		intent.putExtra("customParameter", jalromexOptions.customParameter);
		intent.putExtra("extUrlParam", jalromexOptions.extUrlParam);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		// Client flows use pushToken alone. Unlike the agent and video call launchers, there is no
		// fallback to the deprecated fcmToken here.
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		// Same ordering rule as in the agent launcher: the caller's flags are set first, and
		// NEW_TASK is added afterwards so it always survives.
		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(intent);
	}

	/**
	 * This method starts session of Client C2C with the agent passing the Token.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initC2CModuleAsClientWithToken(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initC2CModuleAsClientWithToken");

		registerActivityLifecycleCallbacks(context);

		// Token-based client launch. Only the endpoint and accessToken are required, and the
		// endpoint is validated first.
		String accessToken = jalromexOptions.accessToken;
		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String pushToken = jalromexOptions.pushToken;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		// With endpoint "" and accessToken "" only the endpoint error is logged, because the first
		// failing check returns.
		if(StringUtils.isNullOrEmpty(accessToken)){
			LogService.error(TAG, "Token cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// Same module string as initC2CModuleAsClientWithApiKey. Here accessToken is sent instead
		// of apiKey, queueCode and the contact fields.
		intent.putExtra("useModule", "C2C_CLIENT");
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("accessToken", accessToken);

		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("customParameter", jalromexOptions.customParameter);
		intent.putExtra("extUrlParam", jalromexOptions.extUrlParam);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(intent);
	}

	/**
	 * Initializes jalromex connect as agent using a native activity.
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 * @param context	This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initNativeC2CModuleAsAgent(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initNativeC2CModuleAsAgent");

		// Mirrors initC2CModuleAsAgent, including the fcmToken fallback, except that the module is
		// C2C_AGENT_NATIVE and no sessionId is sent.
		registerActivityLifecycleCallbacks(context);

		String accessToken = jalromexOptions.accessToken;
		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String pushToken = jalromexOptions.pushToken == null ? jalromexOptions.fcmToken : jalromexOptions.pushToken;
		SupportedMessagingServices supportedMessagingServices = jalromexOptions.supportedMessagingService;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isNotificationBased = jalromexOptions.isNotificationBased;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// The _NATIVE suffix is the only thing in this intent that separates it from the web-based
		// agent launch. The extras are otherwise the same keys.
		intent.putExtra("useModule", "C2C_AGENT_NATIVE");
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("supportedMessagingService", supportedMessagingServices);
		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("externalLogoResourceId", jalromexOptions.externalLogoResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isNotificationBased", isNotificationBased);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * This method starts session of Native Client C2C with the agent using the ApiKey and QueueCode.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initNativeC2CModuleAsClientWithApiKey(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initNativeC2CModuleAsClientWithApiKey");

		// Native form of the API-key client launch. The required fields, their check order and the
		// error messages match initC2CModuleAsClientWithApiKey.
		registerActivityLifecycleCallbacks(context);

		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String apiKey = jalromexOptions.apiKey;
		String queueCode = jalromexOptions.queueCode;
		String pushToken = jalromexOptions.pushToken;
		String firstName = jalromexOptions.firstName;
		String lastName = jalromexOptions.lastName;
		String email = jalromexOptions.email;
		String phone = jalromexOptions.phone;
		String productName = jalromexOptions.productName;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		Language preferredLanguage = jalromexOptions.preferredLanguage;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(apiKey)){
			LogService.error(TAG, "Api Key cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(queueCode)){
			LogService.error(TAG, "Queue Code cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// The native client module. Both native client launchers send this value and differ only
		// in their credential extras.
		intent.putExtra("useModule", "C2C_CLIENT_NATIVE");
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("apiKey", apiKey);
		intent.putExtra("queueCode", queueCode);

		intent.putExtra("firstName", firstName);
		intent.putExtra("lastName", lastName);
		intent.putExtra("email", email);
		intent.putExtra("phone", phone);
		intent.putExtra("productName", productName);

		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("customParameter", jalromexOptions.customParameter);
		intent.putExtra("extUrlParam", jalromexOptions.extUrlParam);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isPipEnabled", isPipEnabled);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * This method starts session of Native Client C2C with the agent passing the Token.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initNativeC2CModuleAsClientWithToken(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initNativeC2CModuleAsClientWithToken");

		// Native form of the token client launch. It requires the endpoint and then accessToken,
		// in that order.
		registerActivityLifecycleCallbacks(context);

		String accessToken = jalromexOptions.accessToken;
		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String pushToken = jalromexOptions.pushToken;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(accessToken)){
			LogService.error(TAG, "Token cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// Sent with accessToken rather than apiKey and queueCode. This is the same value as the
		// API-key native launcher.
		intent.putExtra("useModule", "C2C_CLIENT_NATIVE");
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("accessToken", accessToken);

		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("customParameter", jalromexOptions.customParameter);
		intent.putExtra("extUrlParam", jalromexOptions.extUrlParam);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("isPipEnabled", isPipEnabled);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Starts video call module using a native activity passing the access Token.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 *@param context	This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initNativeVideoCallWithToken(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initNativeVideoCallWithToken");

		// Video call launch authenticated by access token. Unlike the C2C launchers, it checks the
		// credential before the endpoint.
		registerActivityLifecycleCallbacks(context);

		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String accessToken = jalromexOptions.accessToken;
		// Video call launchers also fall back to the deprecated fcmToken when pushToken is null,
		// and they forward the messaging service choice alongside it.
		String pushToken = jalromexOptions.pushToken == null ? jalromexOptions.fcmToken : jalromexOptions.pushToken;
		SupportedMessagingServices supportedMessagingServices = jalromexOptions.supportedMessagingService;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		// Check order differs from the C2C methods. With both the token and the endpoint empty,
		// only "Token cannot be empty" is logged.
		if(StringUtils.isNullOrEmpty(accessToken)){
			LogService.error(TAG, "Token cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// Both native video call launchers use VIDEO_CALL_NATIVE. This one sends accessToken, and
		// the access-key form sends accessKey, under separate keys.
		intent.putExtra("useModule", "VIDEO_CALL_NATIVE");
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("externalLogoResourceId", jalromexOptions.externalLogoResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("supportedMessagingService", supportedMessagingServices);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);	

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * This method initializes the call to the agent with the video-call using native activity.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 *@param context	This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initNativeVideoCallWithAccessKey(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initNativeVideoCallWithAccessKey");

		// Same shape as initNativeVideoCallWithToken, but authenticated by accessKey instead of
		// accessToken.
		registerActivityLifecycleCallbacks(context);

		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String accessKey = jalromexOptions.accessKey;
		String pushToken = jalromexOptions.pushToken == null ? jalromexOptions.fcmToken : jalromexOptions.pushToken;
		SupportedMessagingServices supportedMessagingServices = jalromexOptions.supportedMessagingService;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		// accessKey is validated before the endpoint, matching the token-based video call order.
		if(StringUtils.isNullOrEmpty(accessKey)){
			LogService.error(TAG, "Access Key cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		intent.putExtra("useModule", "VIDEO_CALL_NATIVE");
		// The credential goes under the key "accessKey", not "accessToken". Which one is present
		// is the only credential difference between the two VIDEO_CALL_NATIVE launches.
		intent.putExtra("accessKey", accessKey);
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("externalLogoResourceId", jalromexOptions.externalLogoResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("supportedMessagingService", supportedMessagingServices);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Starts video call module passing the access Token.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 *@param context	This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initVideoCallWithToken(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initVideoCallWithToken");

		// Web-based video call launch with an access token. Unlike the native video call
		// launchers, it also forwards isNotificationBased.
		registerActivityLifecycleCallbacks(context);

		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String accessToken = jalromexOptions.accessToken;
		String pushToken = jalromexOptions.pushToken == null ? jalromexOptions.fcmToken : jalromexOptions.pushToken;
		SupportedMessagingServices supportedMessagingServices = jalromexOptions.supportedMessagingService;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isNotificationBased = jalromexOptions.isNotificationBased;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		// The token is required and checked before the endpoint. The first failing check logs and
		// returns.
		if(StringUtils.isNullOrEmpty(accessToken)){
			LogService.error(TAG, "Token cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// Shared by both web-based video call launchers. The credential extra, accessToken or
		// accessKey, tells the two launches apart.
		intent.putExtra("useModule", "VIDEO_CALL");
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("externalLogoResourceId", jalromexOptions.externalLogoResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("supportedMessagingService", supportedMessagingServices);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isNotificationBased",isNotificationBased);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);	

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Starts video call module passing the access key.
	 *
	 * <p>
	 * If provided the session will start in case of correct params.
	 * </p>
	 *
	 *@param context	This field is the context of the caller activity which will receive the results.
	 * @param jalromexOptions
	 */
	public static void initVideoCallWithAccessKey(Context context, JalromexOptions jalromexOptions){
		LogService.debug(TAG, "initVideoCallWithAccessKey");

		// Web-based video call launch with an access key. It has the same extras as
		// initVideoCallWithToken, with accessKey in place of accessToken.
		registerActivityLifecycleCallbacks(context);

		String mobileServiceEndpoint = jalromexOptions.mobileServiceEndpoint;
		String accessKey = jalromexOptions.accessKey;
		String pushToken = jalromexOptions.pushToken == null ? jalromexOptions.fcmToken : jalromexOptions.pushToken;
		SupportedMessagingServices supportedMessagingServices = jalromexOptions.supportedMessagingService;
		boolean redirectToStore = jalromexOptions.redirectToMainApplication;
		boolean isCameraEnabled = jalromexOptions.isCameraEnabled;
		boolean disableScreenCapture = jalromexOptions.disableScreenCapture;
		boolean isNotificationBased = jalromexOptions.isNotificationBased;
		boolean isPipEnabled = jalromexOptions.isPipEnabled;
		
		Language preferredLanguage = jalromexOptions.preferredLanguage;

		// As in the other video call launchers, the credential is checked first. With accessKey
		// null and a valid endpoint, the method logs "Access Key cannot be empty" and starts
		// nothing.
		if(StringUtils.isNullOrEmpty(accessKey)){
			LogService.error(TAG, "Access Key cannot be empty");
			return;
		}

		if(StringUtils.isNullOrEmpty(mobileServiceEndpoint)){
			LogService.error(TAG, "Mobile Service Endpoint cannot be empty");
			return;
		}

		Intent intent = new Intent(context, EntryActivity.class);
		// Same module value as initVideoCallWithToken. Only the presence of "accessKey" instead of
		// "accessToken" separates the two intents.
		intent.putExtra("useModule", "VIDEO_CALL");
		intent.putExtra("accessKey", accessKey);
		intent.putExtra("mobileServiceEndpoint", mobileServiceEndpoint);
		intent.putExtra("splashScreenResourceId", jalromexOptions.splashScreenResourceId);
		intent.putExtra("waitingScreenResourceId", jalromexOptions.waitingScreenResourceId);
		intent.putExtra("notificationIconResourceId", jalromexOptions.notificationIconResourceId);
		intent.putExtra("externalLogoResourceId", jalromexOptions.externalLogoResourceId);
		intent.putExtra("redirectToMainApplication", redirectToStore);
		intent.putExtra("pushToken", pushToken);
		intent.putExtra("supportedMessagingService", supportedMessagingServices);
		intent.putExtra("removeTaskOnFinish", jalromexOptions.removeTaskOnFinish);
		intent.putExtra("isCameraEnabled", isCameraEnabled);
		intent.putExtra("disableScreenCapture", disableScreenCapture);
		intent.putExtra("isNotificationBased",isNotificationBased);
		intent.putExtra("isPipEnabled", isPipEnabled);
		intent.putExtra("eventHandlerToken", jalromexOptions.eventHandlerToken);

		if(preferredLanguage != null){
			intent.putExtra("language", preferredLanguage.getCode());
		} else {
			intent.putExtra("language", Language.getByCode(jalromexOptions.language).getCode());
		}

		intent.setFlags(jalromexOptions.intentFlags);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Adds the shared ActivityLogger to the Application at most once per process, using the static
	 * flag as a guard. It is called at the top of every init method.
	 */
	private static void registerActivityLifecycleCallbacks(Context context) {
		try {
			// Later launches return here, so repeated init calls do not stack duplicate callbacks
			// on the Application.
			if (isActivityLifeCycleCallbacksRegistered) {
				return;
			}

			((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
			// The flag is set only after registration succeeds. If the cast or the call throws, it
			// stays false and the next launcher retries.
			isActivityLifeCycleCallbacksRegistered = true;
		} catch (Exception e) {
			// Failure is logged and swallowed, so the calling launcher still goes on to validate
			// options and start EntryActivity without the lifecycle logger.
			LogService.error(TAG, "registerActivityLifecycleCallbacks", e);
		}
	}

	/**
	 * Resumes the sdk if it is open.
	 *
	 * @param context This field is the context of the caller activity which will receive the results.
	 */
	public static void resumeSdk(Context context) {

		// Resuming requires isSdkOpen. When neither runtime flag is set, only a warning is logged
		// and nothing is started.
		if(!isSdkOpen()) {
			LogService.warning(TAG, "sdk is not open so it cannot be resumed");
			return;
		}

		Intent intent = null;

		// When RuntimeFlags.initialized is set, VideoCallActivity is brought back. Otherwise, and
		// only when RuntimeFlags.enabled is set, ASTCordovaActivity is brought back.
		if(RuntimeFlags.initialized) {
			LogService.debug(TAG, "Resuming native sdk");
			intent = new Intent(context, VideoCallActivity.class);
		} else {
			LogService.debug(TAG, "Resuming cordova sdk");
			intent = new Intent(context, ASTCordovaActivity.class);
		}

		// This intent carries no extras and no flags of its own. Which screen appears depends only
		// on which runtime flag was set.
		context.startActivity(intent);
	}

	/**
	 * This method checks if sdk is open.
	 *
	 * @see Jalromex#closeExternally(Context)
	 */
	public static boolean isSdkOpen() {
		// The result comes from the shared RuntimeFlags alone, so it reflects whatever state the
		// SDK's own screens last left in those flags.
		return RuntimeFlags.initialized || RuntimeFlags.enabled;
	}

	/**
	 * Mutable holder for every launcher setting. Each init method reads only the fields it needs
	 * and ignores the rest, so an options object can be reused across launchers.
	 */
	public static class JalromexOptions {
		/**
		 * Applied with setFlags, so it replaces all intent flags. NEW_TASK is always added back
		 * afterwards. The default is 0.
		 */
		public int intentFlags;
		public String accessToken;
		/**
		 * Read only as a fallback for pushToken by the agent and video call launchers. The client
		 * launchers never read it.
		 */
		@Deprecated
		public String fcmToken;
		public String mobileServiceEndpoint;
		public String pushToken;
		/**
		 * The resource ids default to 0 when left unset, and each launcher forwards them without
		 * checking.
		 */
		public int splashScreenResourceId;
		public int waitingScreenResourceId;
		public int notificationIconResourceId;
		public int externalLogoResourceId;
		/**
		 * Defaults to true, as do isCameraEnabled and isPipEnabled. disableScreenCapture and
		 * removeTaskOnFinish default to false, so callers only set the fields they want to change.
		 */
		public boolean redirectToMainApplication = true;
		/**
		 * Forwarded only by the agent launchers and the web-based video call launchers.
		 */
		public boolean isNotificationBased;
		public boolean isCameraEnabled = true;
		public boolean disableScreenCapture = false;
		public String accessKey;
		public String apiKey;
		public String queueCode;
		public String firstName;
		public String lastName;
		public String email;
		public String phone;
		public String productName;
		public boolean removeTaskOnFinish;
		
		/**
		 * Forwarded only by initC2CModuleAsAgent.
		 */
		public String sessionId;

		public SupportedMessagingServices supportedMessagingService;
		@Deprecated
		public String language;
		/**
		 * When set, this takes precedence over the language string in every launcher.
		 */
		public Language preferredLanguage;
		
		public boolean isPipEnabled = true;
		
		/**
		 * Forwarded by every launcher except the two native client ones.
		 */
		public String eventHandlerToken;

		/**
		 * Forwarded only by the four client launchers, together with extUrlParam.
		 */
		public String customParameter;
		public String extUrlParam;
	}
}
