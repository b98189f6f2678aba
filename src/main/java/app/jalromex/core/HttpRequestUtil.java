/*
 * Sends blocking HTTP requests with OkHttp and wraps the outcome in an ApiResponse holding the
 * success flag, status code, reason phrase (as recordId) and body. sendRequest is the plain form.
 * sendAuthorizedRequest adds the stored bearer token and a persisted client id, saves any
 * refreshed token from the response, writes media bodies to a temp file, and drives a
 * FileDownloadListener through the interceptor. Network failures do not throw: they come back with
 * status code 0 and the exception message as the body.
 */
package app.jalromex.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.jalromex.R;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class HttpRequestUtil {

	public static ApiResponse sendRequest(String url, HttpMethod method, Headers headers, RequestBody body) {
		// TextUtils.isEmpty(null) is true, so s is always "" and serves as the fallback when an
		// exception has no message.
		String s = TextUtils.isEmpty(null) ? "" : null;
		try {
			Headers.Builder hb = new Headers.Builder();

			// A new client is built for every call, with 30 second connect, read and write
			// timeouts.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.build();

			Request request = new Request.Builder()
					.url(url)
					.headers(headers == null ? hb.build() : headers)
					.method(method.value, body)
					.build();

			// execute blocks the calling thread until the response headers arrive or the call
			// fails.
			Response response = client.newCall(request).execute();

			ApiResult apiResult = new ApiResult();
			apiResult.success = response.isSuccessful();
			// string() reads the whole body into memory. The body is closed only after the result
			// is built.
			apiResult.body = response.body() != null ? response.body().string() : "";
			apiResult.statusCode = response.code();
			apiResult.recordId = response.message();

			ApiResponse result = new ApiResponse(apiResult);
			if (response.body() != null) {
				response.body().close();
			}

			return result;
		} catch (IOException e) {
			Log.e(HttpRequestUtil.class.getSimpleName(), e.getMessage(), e);
			ApiResult apiResult = new ApiResult();
			apiResult.statusCode = 0;
			apiResult.body = e.getMessage() != null ? e.getMessage() : s;
			apiResult.recordId = e.getMessage() != null ? e.getMessage() : s;
			ApiResponse result = new ApiResponse(apiResult);
			return result;
		}
	}

	/**
	 * The caller's Headers.Builder is changed in place, and set replaces any existing value under
	 * the same name.
	 */
	public static ApiResponse sendAuthorizedRequest(Context context, String url, HttpMethod method,
	                                                               final MediaContentInterceptor progressListener,
	                                                               Headers.Builder hb, RequestBody body) {
		String s = TextUtils.isEmpty(null) ? "" : null;
		try {
			if (hb == null) {
				hb = new Headers.Builder();
			}
			String token = TokenStorage.getAuthToken(context);
			if (!TextUtils.isEmpty(token)) {
				// The token is sent under both the Auth and the Authorization headers.
				hb.set("Auth", "Bearer " + token);
				hb.set("Authorization", "Bearer " + token);
			}
				// The client id is read from the "<package>_jalromex_pref" preferences under the
				// key x_client_id. A missing or unparsable value leads to a new random UUID, which
				// is saved through SharedPrefsWriter so later calls can reuse it.
				UUID clientId = null;
				try {
					android.content.SharedPreferences sp = context.getSharedPreferences(
							context.getPackageName() + "_jalromex_pref",
							android.content.Context.MODE_PRIVATE
					);
					String headerClientId = sp.getString("x_client_id", null);
					if (headerClientId != null) {
						clientId = UUID.fromString(headerClientId);
					}
				} catch (Exception ignored) {
				}

				if (clientId == null) {
					clientId = UUID.randomUUID();
					SharedPrefsWriter.saveClientId(context, clientId);
				}

				hb.set("x-client-id", clientId.toString());

			OkHttpClient.Builder builder = new OkHttpClient.Builder();
			if (progressListener != null) {
				builder.addInterceptor(progressListener);
			}
			OkHttpClient client = builder
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.build();

			Request request = new Request.Builder()
					.url(url)
					.headers(hb.build())
					.method(method.value, body)
					.build();
			Response response = client.newCall(request).execute();
			// The download listener is told the download has started after the headers arrive but
			// before the body is read.
			if (progressListener != null) {
				progressListener.progressListener.onDownloadStart();
			}
			// A non-empty Auth header in the response replaces the stored token for later
			// requests.
			String auth = response.header("Auth");
			if (!TextUtils.isEmpty(auth)) {
				TokenStorage.setAuthToken(context, auth);
			}
			// For example, "image/png" or "application/octet-stream" counts as binary and is
			// streamed to a temp file whose path becomes the body, while "application/json" is
			// read as text.
			String startHeader = response.header("Content-Type") != null ? response.header("Content-Type") : "";
			final boolean startsWithImage = startHeader.startsWith("image/");
			final boolean startsWithVideo = startHeader.startsWith("video/");
			final boolean startsWithAudio = startHeader.startsWith("audio/");
			final boolean startsWithBinary = startHeader.startsWith("application/octet-stream");
			final boolean isBinary = startsWithImage || startsWithVideo || startsWithAudio || startsWithBinary;
			ApiResponse result = null;
			if (isBinary) {
				ApiResult apiResult = new ApiResult();
				String filePath = FileUtil.writeStreamToTempFile(response.body() != null ? response.body().byteStream() : null);
				apiResult.body = filePath;
				apiResult.success = response.isSuccessful();
				apiResult.statusCode = response.code();
				apiResult.recordId = response.message();

				result = new ApiResponse(apiResult);
			} else {
				ApiResult apiResult = new ApiResult();
				apiResult.success = response.isSuccessful();
				apiResult.body = response.body() != null ? response.body().string() : "";
				apiResult.statusCode = response.code();
				apiResult.recordId = response.message();

				result = new ApiResponse(apiResult);
			}
			if (response.body() != null) {
				response.body().close();
			}
			return result;
		} catch (IOException e) {
			Log.e(HttpRequestUtil.class.getSimpleName(), e.getMessage(), e);
			// When a listener was given, the failure is also reported to ChatManager as a download
			// error, using the localized message for the listener's context.
			if (progressListener != null) {
				FileDownloadListener downloadListener = progressListener.progressListener;
				LogHelper.logError("Downloaded file onError: ", e.getMessage(), "ChatManager");
				String errorText = LocaleManager.getInstance().getLocalizedResources(downloadListener.context)
						.getString(R.string.jalromex_error_while_download);
				ChatManager.onDownloadError(downloadListener.message, errorText);
			}
			ApiResult apiResult = new ApiResult();
			apiResult.statusCode = 0;
			apiResult.body = e.getMessage() != null ? e.getMessage() : s;
			apiResult.recordId = e.getMessage() != null ? e.getMessage() : s;
			ApiResponse result = new ApiResponse(apiResult);
			return result;
		}
	}

}
