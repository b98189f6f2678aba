/*
 * Builds and shows a legal-policy approval dialog for one device and optional participant.
 * Builder.build, which must run on the main thread, reads a company id from the JWT token, fetches
 * the company's LEGAL configuration and its active legal details, picks the entry whose
 * languageValue matches the builder's language, and asks PolicyLogApi whether it was already
 * approved. The private constructor then creates a "seen" policy log, keeps the returned id in
 * policyID, fills the shared MessageDraft with title, text and button labels, and registers the
 * button handler through AlertDialogUtil. Button presses update that log's status and route to the
 * positive, negative or cancel callback, while show() displays the dialog.
 */
package io.jalromex.presentation.view.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.jalromex.core.HttpMethod;
import app.jalromex.core.MessageDraft;
import app.jalromex.core.AlertDialogUtil;
import app.jalromex.core.PolicyLogRequest;
import app.jalromex.core.PolicyLogApi;
import app.jalromex.core.HttpRequest;
import app.jalromex.core.LocaleManager;

import io.jalromex.CallbackListener;
import io.jalromex.R;
import io.jalromex.data.net.TokenService;
import io.jalromex.util.log.LogService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class PolicyInfoComponent {

    /**
     * Dialog model shared by setTitle, the constructor and AlertDialogUtil.showTextDialog; its
     * fields are all filled before showTextDialog is called.
     */
    private final MessageDraft alertDialogBuilder = new MessageDraft();
    /**
     * Created by the first show() call and reused by every later call.
     */
    AlertDialog alertDialog;
    private static final String TAG = "PolicyInfoComponent";
    private final String serviceEndpoint;
    private final String token;
    private final String deviceId;
    /**
     * Zero is treated as "no participant" and turned into null right before each PolicyLogRequest
     * is built.
     */
    private Integer participantId = null;
    private final String approveButtonLabel;
    private final String denyButtonLabel;
    private final CallbackListener positiveButtonCallback;
    private final CallbackListener negativeButtonCallback;
    private final CallbackListener cancelCallback;
    private final boolean isApprovedBefore;
    private final boolean hasNoPolicyDefined;
    private final boolean showCustomerLegalInfo;
    private final boolean alwaysShowCustomerLegalInfo;
    /**
     * Id of the selected legal detail; stays null when build() passes no data, and becomes 0 when
     * the object has no "id" key.
     */
    private Integer legalDetailId = null;
    /**
     * Id string returned by createPolicyLog for the "seen" record, or "" when that call failed;
     * passed to every later status update.
     */
    private final String policyID;

    /**
     * Runs after build() has finished its network calls; data is the selected legal detail object
     * and is null when no entry matched the language.
     */
    private PolicyInfoComponent(Builder builder, JSONObject data) throws JSONException {
        final AppCompatActivity activityContext = builder.activity;
        this.serviceEndpoint = builder.serviceEndpoint;
        this.token = builder.token;
        this.deviceId = builder.deviceId;
        this.participantId = builder.participantId;
        this.approveButtonLabel = builder.approveButtonLabel;
        this.denyButtonLabel = builder.denyButtonLabel;
        this.positiveButtonCallback = builder.positiveButtonCallback;
        this.negativeButtonCallback = builder.negativeButtonCallback;
        this.cancelCallback = builder.cancelCallback;
        this.isApprovedBefore = builder.isApprovedBefore;
        this.hasNoPolicyDefined = builder.hasNoPolicyDefined;
        this.showCustomerLegalInfo = builder.showCustomerLegalInfo;
        this.alwaysShowCustomerLegalInfo = builder.alwaysShowCustomerLegalInfo;


        if (data != null) {
            legalDetailId = data.has("id") ? data.getInt("id") : 0;

            // A blank title falls back to the localized default usage-policy title.
            final String title = !data.getString("title").isEmpty() && !data.isNull("title")
                    ? data.getString("title")
                    : LocaleManager.getInstance().getLocalizedResources(activityContext).getString(R.string.jalromex_usage_policy_info_title);
            setTitle(activityContext, title);

            if (!data.isNull("text")) {
                alertDialogBuilder.firstName = data.getString("text");
            }
        }
        // The seen record is created before the handler is registered, so policyID is already set
        // when any button handler reads it.
        policyID = setSeenStatus();
        alertDialogBuilder.visible = false;
        alertDialogBuilder.enabled = false;
        alertDialogBuilder.subtitle = this.approveButtonLabel;
        alertDialogBuilder.caption = this.denyButtonLabel;
        // The handler maps which 1 to approval, 2 to denial and 0 to cancel; any other value is
        // ignored and leaves the dialog open.
        AlertDialogUtil.showTextDialog(
                alertDialogBuilder,
                activityContext,
                (dialog, which) -> {
                    if (which == 1) {
                        try {
                            participantId = Integer.valueOf(0).equals(participantId) ? null : participantId;
                            PolicyLogApi.setPolicyLogStatus(
                                    true,
                                    new PolicyLogRequest(deviceId, legalDetailId, participantId),
                                    policyID,
                                    serviceEndpoint,
                                    token);

                            // The positive callback gets true only when the approval status call
                            // returned without throwing, false otherwise, and the dialog is
                            // dismissed in both cases.
                            positiveButtonCallback.onResponse(true);
                        } catch (Exception e) {
                            LogService.error(TAG, "create approve Policy Log error: ", e);
                            positiveButtonCallback.onResponse(false);
                        }
                        dialog.dismiss();
                    } else if (which == 2) {
                        dialog.dismiss();
                        // Denial writes no status here; the component itself is handed to the
                        // negative callback, which can call setPolicyReject.
                        negativeButtonCallback.onResponse(this);
                    } else if (which == 0) {
                        dialog.dismiss();
                        cancelCallback.onResponse();
                    }
                });
    }

    /**
     * Records that the policy was shown by creating a policy log for this device, legal detail and
     * participant; any exception is logged and turned into "", so construction never fails at this
     * step.
     */
    private String setSeenStatus() {
        LogService.debug(TAG, "setSeenStatus");
        try {
            participantId = Integer.valueOf(0).equals(participantId) ? null : participantId;
            return PolicyLogApi.createPolicyLog(
                    new PolicyLogRequest(deviceId, legalDetailId, participantId),
                    serviceEndpoint,
                    token);
        } catch (Exception e) {
            LogService.error(TAG, "set seen status Policy Log error: ", e);
            return "";
        }
    }

    /**
     * Builds a centered 18sp black TextView with padding 50 on left, top and right and 10 at the
     * bottom, and sets it as the dialog's custom title view.
     */
    private void setTitle(Context context, String title) {
        TextView titleTV = new TextView(context);
        titleTV.setText(title);
        titleTV.setGravity(Gravity.CENTER_HORIZONTAL);
        titleTV.setPadding(50, 50, 50, 10);
        titleTV.setTextSize(18);
        titleTV.setTextColor(Color.BLACK);
        alertDialogBuilder.titleView = titleTV;
    }

    public boolean hasNoPolicyDefined() {
        return hasNoPolicyDefined;
    }

    public boolean isAlwaysShowCustomerLegalInfo() {
        return alwaysShowCustomerLegalInfo;
    }

    public boolean isApprovedBefore() {
        return isApprovedBefore;
    }

    public boolean isShowCustomerLegalInfo() {
        return showCustomerLegalInfo;
    }

    /**
     * Sets the seen policy log to rejected; the guard only skips a null policyID, so "" from a
     * failed seen call is still sent, and errors are logged and swallowed.
     */
    public void setPolicyReject(){
        if(policyID != null) {
            try {
                participantId = Integer.valueOf(0).equals(participantId) ? null : participantId;
                PolicyLogApi.setPolicyLogStatus(
                        false,
                        new PolicyLogRequest(deviceId, legalDetailId, participantId),
                        policyID,
                        serviceEndpoint,
                        token
                );
            } catch (Exception e) {
                LogService.error(TAG, "create deny Policy Log error: ", e);
            }
        }
    }

    /**
     * The first call gets the dialog from AlertDialogUtil, tints its positive and negative buttons
     * with rgb(0, 153, 255) and resizes them; later calls only show the stored dialog again.
     */
    public void show(AppCompatActivity activity) {
        if (alertDialog != null) {
            alertDialog.show();
        } else {
            alertDialog = AlertDialogUtil.showBuilderDialog(activity);

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(Color.rgb(0, 153, 255)));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(Color.rgb(0, 153, 255)));

            AlertDialogUtil.resizeButtons();
        }
    }

    /**
     * Collects callbacks, ids and labels; build() makes blocking HTTP calls and then constructs
     * the component from the fetched legal detail.
     */
    public static class Builder {
        private final AppCompatActivity activity;
        private final String serviceEndpoint;
        private final String token;
        private CallbackListener positiveButtonCallback;
        private CallbackListener negativeButtonCallback;
        private CallbackListener cancelCallback;
        private String deviceId;
        private Integer participantId = null;
        private String approveButtonLabel;
        private String denyButtonLabel;
        private String languageValue;
        private boolean isApprovedBefore = false;
        private boolean hasNoPolicyDefined = false;
        private boolean showCustomerLegalInfo = false;
        private boolean alwaysShowCustomerLegalInfo = false;

        /**
         * Button labels default to the localized approve and deny strings and the language to "tr"
         * until the setters override them.
         */
        public Builder(
                AppCompatActivity activity,
                String token,
                String serviceEndpoint) {
            this.activity = activity;
            this.token = token;
            this.serviceEndpoint = serviceEndpoint;
            this.approveButtonLabel = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_approve);
            this.denyButtonLabel = LocaleManager.getInstance().getLocalizedResources(activity).getString(R.string.jalromex_deny);
            this.languageValue = "tr";
        }

        public Builder setPositiveButtonCallback(CallbackListener positiveButtonCallback) {
            this.positiveButtonCallback = positiveButtonCallback;
            return this;
        }

        public Builder setNegativeButtonCallback(CallbackListener negativeButtonCallback) {
            this.negativeButtonCallback = negativeButtonCallback;
            return this;
        }

        public Builder setCancelCallback(CallbackListener cancelCallback) {
            this.cancelCallback = cancelCallback;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setParticipantId(Integer participantId) {
            this.participantId = participantId;
            return this;
        }

        public Builder setApproveButtonLabel(String approveButtonLabel) {
            this.approveButtonLabel = approveButtonLabel;
            return this;
        }

        public Builder setDenyButtonLabel(String denyButtonLabel) {
            this.denyButtonLabel = denyButtonLabel;
            return this;
        }

        public Builder setLanguageValue(String languageValue) {
            this.languageValue = languageValue;
            return this;
        }

        /**
         * Throws IllegalStateException off the main thread; failures of either HTTP request are
         * logged and rethrown as Exception wrapping the cause.
         */
        public PolicyInfoComponent build() throws Exception {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                throw new IllegalStateException("Not on main thread!");
            }
            // The token must carry an Integer "companyId" claim; it is used both in the
            // configuration body and in the legal-details URL.
            final Map tokenData = TokenService.getDataFromJwtTokenAsMap(token, serviceEndpoint);
            final Integer companyId = (Integer) tokenData.get("companyId");

            final String configResponse;

            try {
                LogService.debug("ConfigurationService", "getConfigurationsByTypeAndCompanyId");
                // For companyId 42 the POST body is
                // {"companyId":42,"configuration":{"type":"LEGAL"}}.
                final String url = serviceEndpoint + "/rest/api/companyConfigurationService/getConfigurationsByTypeAndCompanyId";
                final HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);
                final JSONObject configuration = new JSONObject();
                configuration.put("type", "LEGAL");
                final JSONObject bodyData = new JSONObject();
                bodyData.put("companyId", companyId);
                bodyData.put("configuration", configuration);

                final HttpRequest httpRequest = new HttpRequest();
                configResponse = (String) httpRequest.execute(HttpMethod.POST, url, headers, bodyData.toString());
            } catch (Exception e) {
                LogService.error("ConfigurationService", "getConfigurationsByTypeAndCompanyId catch: ", e);
                throw new Exception("Request error for getConfigurationsByTypeAndCompanyId: " + e.getMessage(), e);
            }

            final JSONObject configJson = new JSONObject(configResponse);
            // Only the exact string "T" turns a flag on; SHOW_CUSTOMER_LEGAL_INFO must be present
            // or getString throws, while ALWAYS_SHOW_CUSTOMER_LEGAL_INFO is optional and stays
            // false when absent.
            showCustomerLegalInfo = configJson.getString("SHOW_CUSTOMER_LEGAL_INFO").equals("T");
            if(configJson.has("ALWAYS_SHOW_CUSTOMER_LEGAL_INFO")) {
                alwaysShowCustomerLegalInfo = configJson.getString("ALWAYS_SHOW_CUSTOMER_LEGAL_INFO").equals("T");
            }


            final String response;
            try {
                LogService.debug("CompanyService", "getActiveCompanyLegalDetails");
                // companyId is the last path segment, and the response must parse as a JSON array
                // of legal detail objects.
                final String url = serviceEndpoint + "/rest/api/companyLegalDetailService/getActiveCompanyLegalDetailsOfCompany/" + companyId;
                final HashMap headers = new HashMap();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + token);
                final HttpRequest httpRequest = new HttpRequest();
                response = (String) httpRequest.execute(HttpMethod.GET, url, headers, null);
            } catch (Exception e) {
                LogService.error("CompanyService", "CompanyLegalDetailService.getActiveCompanyLegalDetails error: ", e);
                throw new Exception("Request error for getActiveCompanyLegalDetails: " + e.getMessage(), e);
            }

            final JSONArray configJsonArray = new JSONArray(response);
            JSONObject selectedConfigData = null;

            // The first entry whose languageValue equals the builder language ignoring case wins,
            // so "TR" matches the default "tr"; a null "text" is replaced with "" so later checks
            // and the constructor always see a string.
            for (int i = 0; i < configJsonArray.length(); i++) {
                final JSONObject configData = configJsonArray.getJSONObject(i);

                if (languageValue.equalsIgnoreCase(configData.getString("languageValue"))) {
                    selectedConfigData = configJsonArray.getJSONObject(i);
                    selectedConfigData.put("text", selectedConfigData.isNull("text") ? "" : selectedConfigData.optString("text"));
                    break;
                }
            }
            // No match, a missing or zero id, or empty text each mark the policy as undefined;
            // otherwise approval is queried with participant 0.
            if (selectedConfigData == null) {
                hasNoPolicyDefined = true;
            } else if (selectedConfigData.optInt("id") == 0) {
                hasNoPolicyDefined = true;
            } else if (selectedConfigData.optString("text").isEmpty() || selectedConfigData.optString("text").equals(JSONObject.NULL)) {
                hasNoPolicyDefined = true;
            } else {
                isApprovedBefore =  Boolean.parseBoolean(PolicyLogApi.checkPolicyApproval(
                        new PolicyLogRequest(deviceId, selectedConfigData.getInt("id"), 0),
                        serviceEndpoint,
                        token
                ));
            }

            // A missing "id" or "text" key also marks the policy as undefined with a warning; when
            // both keys exist, approval is queried again and isApprovedBefore takes this later
            // result.
            if (selectedConfigData == null ||
                    (!selectedConfigData.has("id") || !selectedConfigData.has("text"))) {
                LogService.warning(TAG,
                        "Could not find legal details for language " + languageValue + ",not showing policy");
                hasNoPolicyDefined = true;
            } else {
                isApprovedBefore =  Boolean.parseBoolean(PolicyLogApi.checkPolicyApproval(
                        new PolicyLogRequest(deviceId, selectedConfigData.getInt("id"), 0),
                        serviceEndpoint,
                        token
                ));
            }

            // The component is constructed even when hasNoPolicyDefined is true; with null data
            // the constructor skips the title and text.
            return new PolicyInfoComponent(this, selectedConfigData);
        }
    }
}
