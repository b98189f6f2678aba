package app.jalromex.core;

import android.content.Context;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class JwtTokenValidator extends ApiBase {

    /**
     * POSTs the token as a plain-text body to the shunt's validation endpoint. Any exception is
     * turned into a result by fromException.
     */
    public static Boolean isJwtTokenValid(Context context, String authToken, String shuntUrl) {
        try {
            String url = shuntUrl + "/rest/api/tokenService/isJwtTokenValid";
            Headers.Builder headersBuilder = new Headers.Builder().set("Content-Type", "text/plain");
            RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), authToken);
            ApiResponse response = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.POST, null, headersBuilder, requestBody);
            return response.successful;
        } catch (Exception e) {
            return fromException(e).successful;
        }
    }

}
