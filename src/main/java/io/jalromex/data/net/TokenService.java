package io.jalromex.data.net;

import app.jalromex.core.ApiResponse;
import app.jalromex.core.HttpMethod;
import app.jalromex.core.HttpRequest;
import app.jalromex.core.HttpRequestUtil;

import io.jalromex.util.log.LogService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods for token related operations
 *
 */
public class TokenService {

    private static final String TAG = "TokenService";

    /**
     * Sends the given jwt token and returns the response.
     * Provides user and token information. */
    public static ApiResponse getDataFromJwtToken(String accessKey, String baseUrl) {

        // The access key is sent as the raw text/plain body, not in the URL.
        String url = baseUrl + "/rest/api/tokenService/getDataFromJwtToken";
        Headers headers = new Headers.Builder().set("Content-Type", "text/plain").build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), accessKey);

        return HttpRequestUtil.sendRequest(url, HttpMethod.POST, headers, requestBody);
    }

    /**
     * Checks the jwt token and returns the data in a LinkedHashMap.
     * Provides user and token information. */
    @Deprecated
    public static LinkedHashMap<String, Object> getDataFromJwtTokenAsMap(String userToken, String baseUrl) throws Exception {
        // If the response is not a JSON object, parseJSONToMap logs and returns an empty map
        // instead of throwing. An empty map can therefore mean a bad reply.
        try {
            LogService.debug(TAG, "getDataFromJwtToken");
            String url = baseUrl + "/rest/api/tokenService/getDataFromJwtToken";
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain");

            HttpRequest httpRequest = new HttpRequest();
            String response = (String) httpRequest.execute(HttpMethod.POST, url, headers, userToken);
            return parseJSONToMap(response);
        } catch (Exception e) {
            LogService.error(TAG, "TokenService.getDataFromJwtToken error: ", e);
            throw new Exception("Request error for getDataFromJwtToken: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the access key and returns the response.
     * Provides user and token information. */
    public static ApiResponse getTokenWithAccessKey(String accessKey, String baseUrl) {
        // The key is appended to the path as given. The GET is sent with no headers and no body.
        String url = baseUrl + "/rest/api/tokenService/getTokenWithAccessKey/" + accessKey;
        return HttpRequestUtil.sendRequest(url, HttpMethod.GET, null, null);
    }

    /**
     * Sends the api key and returns the response body.
     * Provides user and token information. */
    public static String getTokenWithApiKey(String apiKey, String baseUrl) throws Exception {
        try {
            LogService.debug(TAG, "getTokenWithApiKey");
            // The API key travels in the path. The PUT body is always the empty object "{}".
            String url = baseUrl + "/rest/api/tokenService/getTokenWithApiKey/" + apiKey;
            JSONObject request = new JSONObject();

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");

            HttpRequest httpRequest = new HttpRequest();
            return (String) httpRequest.execute(HttpMethod.PUT, url, headers, request.toString());
        } catch (Exception e) {
            LogService.error(TAG, "TokenService.getTokenWithApiKey error: ", e);
            throw new Exception("Request error for getTokenWithApiKey: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the api key together with extra data and returns the response.
     * Provides user and token information. */
    public static ApiResponse getTokenWithApiKeyAndExtraData(String apiKey, JSONObject request, String baseUrl) {
        // Same endpoint as getTokenWithApiKey, but the caller's JSON is the body, so request must
        // not be null.
        String url = baseUrl + "/rest/api/tokenService/getTokenWithApiKey/" + apiKey;
        Headers headers = new Headers.Builder().set("Content-Type", "application/json").build();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), request.toString());

        return HttpRequestUtil.sendRequest(url, HttpMethod.PUT, headers, requestBody);
    }

    /**
     * Expects exactly three dot-separated parts. The first two allow letters, digits, '-', '_' and '='.
     * The third may be empty and also allows '+' and '/'. "ab.cd." matches, "a+b.cd.ef" does
     * not. token must not be null.
     */
    public static boolean isJwtToken(String token) {
        String regex = "^([a-zA-Z0-9_\\-=]+)\\.([a-zA-Z0-9_\\-=]+)\\.([a-zA-Z0-9_\\-+/=]*$)";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(token);
        return m.matches();
    }

    /**
     * Parse a JSON string to LinkedHashMap. */
    private static LinkedHashMap<String, Object> parseJSONToMap(String jsonObject) {

        // Keys are inserted in the order JSONObject.keys() yields them. Nested objects and arrays
        // stay as org.json values and are not converted.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();

        try {
            JSONObject jsonObj = new JSONObject(jsonObject);
            Iterator<String> keys = jsonObj.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObj.get(key);

                data.put(key, value);
            }

        } catch (JSONException e) {
            // Errors are swallowed, so whatever was collected is returned, usually an empty map.
            LogService.error(TAG, "parseJSONMap error: ", e);
        }

        return data;
    }

    /**
     * Uses bearer auth with the queue id in the path and an empty JSON body. Returns the raw
     * response body.
     */
    public static String updateTokenToSwitchQueue(String accessToken, String queueId, String baseUrl) throws Exception {
        try {
            LogService.debug(TAG, "updateTokenToSwitchQueue");
            String url = baseUrl + "/rest/api/tokenService/updateTokenToSwitchQueue/" + queueId;

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + accessToken);

            JSONObject request = new JSONObject();

            HttpRequest httpRequest = new HttpRequest();
            return (String) httpRequest.execute(HttpMethod.PUT, url, headers, request.toString());
        } catch (Exception e) {
            LogService.error(TAG, "TokenService.updateTokenToSwitchQueue error: ", e);
            throw new Exception("Request error for updateTokenToSwitchQueue: " + e.getMessage(), e);
        }
    }

}
