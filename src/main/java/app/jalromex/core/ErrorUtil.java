/*
 * Turns a server error response into one user-facing message. It falls back to a localized default
 * resource whenever the body is empty, is not JSON, or has no errorMessage.
 */
package app.jalromex.core;

import android.content.Context;
import android.text.TextUtils;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import org.json.JSONObject;

public abstract class ErrorUtil {

    /**
     * Builds errorMessage, then a localized error-code label with errorCode, then each sub-error
     * message, all joined by spaces. For {"errorMessage":"Bad
     * input","errorCode":"E1","subErrors":[{"message":"name missing"}]} the result is "Bad input",
     * a space, the label, ": E1", then " name missing".
     */
    public static String getErrorMessage(final Context context, final String response,
            final int defaultMsgResourceId) {
        final String defaultMsg = LocaleManager.getInstance().getLocalizedResources(context)
                .getString(defaultMsgResourceId);
        if (TextUtils.isEmpty(response)) {
            return defaultMsg;
        } else {
            try {
                final JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.isNull("errorMessage")) {
                    final StringBuilder errorMessageBuilder = new StringBuilder(jsonObject.getString("errorMessage"));
                    if (!jsonObject.isNull("errorCode")) {
                        errorMessageBuilder.append(" ").append(LocaleManager.getInstance()
                                .getLocalizedResources(context)
                                .getString(R.string.jalromex_error_code)).append(": ")
                                .append(jsonObject.getString("errorCode"));
                    }
                    if (!jsonObject.isNull("subErrors") && jsonObject.getJSONArray("subErrors").length() > 0) {
                        for (int i = 0; i < jsonObject.getJSONArray("subErrors").length(); i++) {
                            JSONObject subError = jsonObject.getJSONArray("subErrors").getJSONObject(i);
                            if (!subError.isNull("message")) {
                                errorMessageBuilder.append(" ").append(subError.getString("message"));
                            }
                        }
                    }
                    return errorMessageBuilder.toString();
                } else {
                    return defaultMsg;
                }
            } catch (Exception e) {
                LogService.error("ErrorUtil", "getErrorMessageFromJalromexResponse: " + e.getMessage());
                return defaultMsg;
            }
        }
    }
}
