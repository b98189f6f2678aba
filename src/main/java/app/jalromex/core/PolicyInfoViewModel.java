/*
 * Drives the policy consent flow for the current user's company, with network work run on
 * backgroundExecutor. loadPolicyConfigurations reads legal configuration section 9. If key 12 is
 * off, it posts policyNotRequired; otherwise it stores key 15 and calls fetchLegalDetails. That
 * method picks a legal detail for SessionConfig.language, checks for an earlier approval, and
 * posts either legalDetail or policyNotRequired. submitShownPolicy then records a SHOWN log and
 * keeps its server id in currentPolicyLog, and the accept and deny submits act only once that id
 * exists. Results and failures reach observers through the LiveData fields and errorLiveData.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.enums.Language;
import io.jalromex.util.DeviceUtil;
import io.jalromex.util.log.LogService;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyInfoViewModel extends BaseViewModel {
    private static final String TAG = "PolicyInfoViewModel";

    /**
     * Set by createShownPolicyLog. Its id is filled only when the server accepts the shown log,
     * and the accept and deny calls do nothing until then.
     */
    public PolicyLog currentPolicyLog;
    public final MutableLiveData<ApiResponse> configResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> legalDetailsResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> shownLogResult = new MutableLiveData<>();
    public final MutableLiveData<ApiResponse> acceptedLogResult = new MutableLiveData<>();
    /**
     * Holds the selected legal detail inside a UserProfile: appointmentId carries the detail id,
     * preferredLanguage its language, firstName its text and lastName its title.
     */
    public final MutableLiveData<UserProfile> legalDetail = new MutableLiveData<>();

    /**
     * Copied from configuration key 15 in fetchPolicyConfigurations. When true, an earlier
     * approval does not suppress the policy.
     */
    public boolean showEvenIfApproved = false;
    public final MutableLiveData<Boolean> policyNotRequired = new MutableLiveData<>();
    /**
     * Stays 0 until fetchPolicyConfigurations copies the user's companyId. fetchLegalDetails puts
     * it in the request URL, so calling that method first asks for company 0.
     */
    public Long companyId = 0L;

    public PolicyInfoViewModel(Application application) {
        super(application);
    }

    /**
     * Each submit method only queues the work on backgroundExecutor; results arrive later through
     * the LiveData fields.
     */
    public final void submitAcceptedPolicy() {
        backgroundExecutor.execute(this::createAcceptedPolicyLog);
    }

    public final void submitDeniedPolicy() {
        backgroundExecutor.execute(this::createDeniedPolicyLog);
    }

    public final void submitShownPolicy() {
        backgroundExecutor.execute(this::createShownPolicyLog);
    }

    /**
     * LOOKS THROUGH THE ACTIVE LEGAL DETAILS OF THE COMPANY
     * - PICKS THE FIRST ONE THAT HAS A TEXT AND THE SAME LANGUAGE AS SessionConfig.language
     * - IF IT CANNOT FIND ONE, OR THE DETAIL HAS BEEN APPROVED BEFORE AND IS NOT SHOWN PERMANENTLY,
     *   THE POLICY IS MARKED AS NOT REQUIRED
     */
    public final void fetchLegalDetails() throws JSONException {
        LogService.debug(TAG, "getLegalDetails");
        Context context = getApplication().getApplicationContext();
        ApiResponse apiResponse;
        // A failed request becomes an ApiResponse through ApiBase.fromException, so
        // legalDetailsResult is posted in every case, before any parsing.
        try {
            String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/companyLegalDetailService/getActiveCompanyLegalDetailsOfCompany/" + companyId;
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            apiResponse = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, headers, null);
        } catch (Exception e) {
            apiResponse = ApiBase.fromException(e);
        }
        legalDetailsResult.postValue(apiResponse);
        if (apiResponse.successful) {
            // A body that is not a JSON array throws JSONException out of this method. When
            // fetchPolicyConfigurations made the call, it is caught there and reported through
            // errorLiveData.
            JSONArray jsonArray = new JSONArray(apiResponse.responseBody);
            UserProfile userProfile = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An exception while reading one entry drops only that entry.
                try {
                    UserProfile detail = new UserProfile();
                    detail.appointmentId = jsonObject.optLong("id");
                    jsonObject.optInt("policyVersion");
                    jsonObject.optBoolean("activated");
                    jsonObject.optLong("companyId");

                    if (!jsonObject.isNull("languageValue") || Language.contains(jsonObject.optString("languageValue"))) {
                        detail.preferredLanguage = Language.getByCode(jsonObject.optString("languageValue"));
                    }
                    if (!jsonObject.isNull("text")) {
                        detail.firstName = jsonObject.optString("text");
                    }
                    if (!jsonObject.isNull("title")) {
                        detail.lastName = jsonObject.optString("title");
                    }
                    if (!jsonObject.isNull("legalName")) {
                        jsonObject.optString("legalName");
                    }
                    userProfile = detail;
                } catch (Exception e) {
                    userProfile = null;
                }
                // A detail is kept only if it has a language, a non-empty text and a language
                // equal to SessionConfig.language; break then leaves userProfile set, and every
                // other path reaches the reset below. Example: with entries de with text, en with
                // empty text and en with text, and session language en, the third entry is chosen.
                if (userProfile != null) {
                    if (userProfile.preferredLanguage != null) {
                        if (!TextUtils.isEmpty(userProfile.firstName)) {
                            if (userProfile.preferredLanguage.equals(SessionConfig.language)) {
                                break;
                            }
                        } else {
                            LogService.debug(TAG, "Legal detail text is empty");
                        }
                    } else {
                        LogService.debug(TAG, "Legal detail language is null or has a language that is not currently supported");
                    }
                } else {
                    LogService.debug(TAG, "Legal detail is null");
                }
                // Reset so that, when the loop ends without a break, userProfile is null and the
                // policy is marked not required.
                userProfile = null;
            }
            if (userProfile == null) {
                LogService.debug(TAG, "No legal detail for the language");
                policyNotRequired.postValue(true);
                return;
            }
            Context ctx = getApplication().getApplicationContext();
            String deviceId = DeviceUtil.getDeviceId(getApplication().getApplicationContext());
            ApiResponse response;
            // Asks the server whether this device already approved the chosen detail; a failed
            // request becomes an unsuccessful ApiResponse.
            try {
                String url = EndpointPreferences.getMobileServiceEndpoint(ctx) + "/rest/api/policyLogService/checkPolicyApproval";
                Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
                JSONObject content = new JSONObject();
                content.put("deviceId", deviceId);
                content.put("companyLegalDetailId", userProfile.appointmentId);

                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), content.toString());
                response = HttpRequestUtil.sendAuthorizedRequest(ctx, url, HttpMethod.POST, null, headers, requestBody);
            } catch (Exception e) {
                response = ApiBase.fromException(e);
            }
            // The policy is suppressed only by a successful response whose body reads as true,
            // ignoring case, and only when showEvenIfApproved is false. Any failure of the check
            // falls through and shows the detail.
            if (response.successful && Boolean.parseBoolean(response.responseBody) && !showEvenIfApproved) {
                LogService.debug(TAG, "Legal detail has been approved before, will not show the legal details");
                policyNotRequired.postValue(true);
                return;
            }
            legalDetail.postValue(userProfile);
        } else {
            ErrorLogUtil.logError("Could not get legal details: ", apiResponse, TAG);
        }
    }

    public final void loadPolicyConfigurations() {
        LogService.debug(TAG, "getPolicyConfigurations");
        backgroundExecutor.execute(this::fetchPolicyConfigurations);
    }

    /**
     * Needs currentPolicyLog with both id and deviceId, which only a successful
     * createShownPolicyLog provides; otherwise it returns without posting acceptedLogResult.
     */
    public final void createAcceptedPolicyLog() {
        LogService.debug(TAG, "createAcceptedPolicyLog");
        if (currentPolicyLog == null || currentPolicyLog.id == null || currentPolicyLog.deviceId == null) {
            return;
        }
        Context context = getApplication().getApplicationContext();
        ApiResponse apiResponse;
        Long id = currentPolicyLog.id;
        String deviceId = currentPolicyLog.deviceId;
        try {
            String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/v1/policy-log-approves/" + deviceId + "/" + id;
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            // An empty body is passed because OkHttp does not accept a PUT without one; the device
            // id and log id travel in the path.
            RequestBody requestBody = RequestBody.create(null, new byte[0]);
            apiResponse = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.PUT, null, headers, requestBody);
        } catch (Exception e) {
            apiResponse = ApiBase.fromException(e);
        }
        acceptedLogResult.postValue(apiResponse);
        if (!apiResponse.successful) {
            ErrorLogUtil.logError("createAcceptedPolicyLog error: ", apiResponse, TAG);
        }
    }

    /**
     * Same preconditions and path scheme as createAcceptedPolicyLog, against the rejects endpoint.
     * Here the result is only logged on failure and is not posted to any LiveData.
     */
    public final void createDeniedPolicyLog() {
        LogService.debug(TAG, "createDeniedPolicyLog");
        if (currentPolicyLog == null || currentPolicyLog.id == null || currentPolicyLog.deviceId == null) {
            return;
        }
        Context context = getApplication().getApplicationContext();
        Long id = currentPolicyLog.id;
        String deviceId = currentPolicyLog.deviceId;
        ApiResponse apiResponse;
        try {
            String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/v1/policy-log-rejects/" + deviceId + "/" + id;
            Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
            RequestBody requestBody = RequestBody.create(null, new byte[0]);
            apiResponse = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.PUT, null, headers, requestBody);
        } catch (Exception e) {
            apiResponse = ApiBase.fromException(e);
        }
        if (!apiResponse.successful) {
            ErrorLogUtil.logError("createDeniedPolicyLog error: ", apiResponse, TAG);
        }
    }

    public final void createShownPolicyLog() {
        LogService.debug(TAG, "createShownPolicyLog");
        try {
            // legalDetail is filled by postValue, which delivers on the main thread. A value just
            // posted by fetchLegalDetails may not be visible yet, and in that case nothing is
            // sent.
            if (legalDetail.getValue() == null) {
                return;
            }
            User user = CurrentUserHolder.currentUser;
            if (user == null) {
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
                return;
            }
            Long participantId = user.participantId;
            // A fresh PolicyLog replaces any earlier one, so a later accept or deny refers to this
            // shown log. Its id stays null until the server answers.
            currentPolicyLog = new PolicyLog();
            currentPolicyLog.deviceId = DeviceUtil.getDeviceId(getApplication().getApplicationContext());
            currentPolicyLog.companyLegalDetailId = ((UserProfile) legalDetail.getValue()).appointmentId;
            // A participantId of 0 is sent as null. Comparing the Long with 0 unboxes it, so a
            // null participantId throws and ends in the catch below.
            currentPolicyLog.participantId = (participantId == 0 ? null : participantId);
            currentPolicyLog.token = TokenStorage.getAuthToken(getApplication().getApplicationContext());
            currentPolicyLog.url = Base64.encodeToString("ANDROID".getBytes(), Base64.NO_WRAP);
            currentPolicyLog.status = PolicyLog.STATUS_SHOWN;
            ApiResponse apiResponse = PolicyLogRequests.sendPolicyLog(getApplication().getApplicationContext(), currentPolicyLog);
            shownLogResult.postValue(apiResponse);
            if (!apiResponse.successful) {
                LogService.error(TAG, "Could not create policy log: " + apiResponse);
            } else {
                // The response body is parsed as the new log id. A body that does not parse throws
                // NumberFormatException, which is caught below and reported through errorLiveData.
                Long id = Long.parseLong(apiResponse.responseBody);
                currentPolicyLog.id = id;
            }
        } catch (Exception e) {
            LogService.error(TAG, "createShownPolicyLog error: ", e);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
        }
    }

    /**
     * Any exception here, or in fetchLegalDetails, which runs synchronously on the same thread, is
     * logged and shown as the generic unknown-error text.
     */
    public final void fetchPolicyConfigurations() {
        try {
            User user = CurrentUserHolder.currentUser;
            if (user == null) {
                LogService.error(TAG, "Current User returned null");
                errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
                return;
            }

            companyId = user.companyId;
            // 9 is the legal configuration section
            ApiResponse apiResponse = CompanyConfigApi.fetchConfigurations(getApplication().getApplicationContext(), 9, companyId);
            // configResult is posted whether or not the request succeeded, so observers must check
            // successful.
            configResult.postValue(apiResponse);
            if (!apiResponse.successful) {
                LogService.error(TAG, "Could not get legal configurations: " + apiResponse);
            } else {
                // 12: whether the policy info is shown at all
                boolean policyActive = ConfigurationUtil.getBooleanConfiguration(apiResponse, 12);
                if (!policyActive) {
                    LogService.debug(TAG, "Policy info will not be shown");
                    policyNotRequired.postValue(true);
                    return;
                }
                // 15: whether the policy info is shown even if it was approved before
                showEvenIfApproved = ConfigurationUtil.getBooleanConfiguration(apiResponse, 15);
                fetchLegalDetails();
            }

        } catch (Exception e) {
            LogService.error(TAG, "getPolicyConfigurations error: ", e);
            errorLiveData.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
        }
    }
}
