/*
 * Fetches the company configurations of one type with an authorized POST to the mobile service
 * endpoint. A numeric type code is turned into a type name, which is wrapped in a JSON body
 * together with the company id. Any exception on the way, including an unknown code, is handed to
 * fromException, so callers receive an ApiResponse and never a throw.
 */
package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class CompanyConfigApi extends ApiBase {

    public static ApiResponse fetchConfigurations(Context context, int configType, Long companyId) {
        try {
            final String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/companyConfigurationService/getConfigurationsByTypeAndCompanyId";
            final Headers.Builder headersBuilder = new Headers.Builder().set("Content-Type", "application/json");
            final String configJsonKey = "configuration";
            final String configTypeJsonKey = "type";
            final JSONObject config_data = new JSONObject();
            final String configTypeValue;
            // Codes 1 to 11 each select one type name; for example, 4 gives "TURN". Any other code
            // reaches throw null, which throws NullPointerException. The catch below then turns
            // that into the returned response.
            switch (configType) {
                case 1:
                    configTypeValue = "SIGNAL_SERVER";
                    break;
                case 2:
                    configTypeValue = "MOBILE";
                    break;
                case 3:
                    configTypeValue = "MEETING";
                    break;
                case 4:
                    configTypeValue = "TURN";
                    break;
                case 5:
                    configTypeValue = "CALL";
                    break;
                case 6:
                    configTypeValue = "JANUS";
                    break;
                case 7:
                    configTypeValue = "VIDEO";
                    break;
                case 8:
                    configTypeValue = "AUDIO";
                    break;
                case 9:
                    configTypeValue = "LEGAL";
                    break;
                case 10:
                    configTypeValue = "VIEW";
                    break;
                case 11:
                    configTypeValue = "AGENT";
                    break;
                default:
                    throw null;
            }
            config_data.put(configTypeJsonKey, configTypeValue);
            // The body has the shape {"companyId": id, "configuration": {"type": name}}. For code
            // 2 and company 7, that is companyId 7 with type "MOBILE".
            final JSONObject data = new JSONObject();
            data.put("companyId", companyId);
            data.put(configJsonKey, config_data);
            final MediaType mediaType = MediaType.parse("application/json");
            final RequestBody body = RequestBody.create(mediaType, data.toString());
            return HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.POST, null, headersBuilder, body);
        }
        catch (Exception e) {
            return fromException(e);
        }
    }
}
