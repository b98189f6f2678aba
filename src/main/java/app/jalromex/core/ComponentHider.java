/*
 * Hides views inside a layout whose resource id names appear in a per-action list fetched from the
 * mobile service. hideComponents checks the in-memory map first. On a miss,
 * requestHiddenComponents runs fetchHiddenComponents on a new thread, which stores the parsed list
 * and completes a future; the view tree is then walked on the UI thread. applyHiddenComponents is
 * static and works on any list, so a cached list is reused without another request. The shown
 * reads and writes of the shared map lock on the map itself.
 */
package app.jalromex.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Util class to hide components according to configuration returned by the backend
 */
public final class ComponentHider {
	public static ComponentHider instance;
	/**
	 * Keyed by action type. A null value, stored when the body can't be parsed, reads the same as
	 * a missing entry, so hideComponents fetches again on the next call.
	 */
	public final HashMap<NativeActionType, List<String>> hiddenComponents = new HashMap<>();
	
	public final void fetchHiddenComponents(Context context, NativeActionType actionType, MainThreadSafeFuture future) {
		ApiResponse response;
		try {
			String url = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/hiddenComponents/" + actionType.actionName;
			Headers.Builder headersBuilder = new Headers.Builder().set("Content-Type", "application/json");
			response = HttpRequestUtil.sendAuthorizedRequest(context, url, HttpMethod.GET, null, headersBuilder, null);
		} catch (Exception exception) {
			// Turns a thrown request into a response so the success check below handles both kinds
			// of failure.
			response = ApiBase.fromException(exception);
		}
		
		if (!response.successful) {
			LogService.error("HiddenComponentUtil", "fetchHiddenComponents error: " + response);
			// The cache is left unchanged on failure, so a later call retries the fetch.
			future.completeExceptionally(new Exception(response.responseBody));
			return;
		}
		
		List<String> componentNames;
		try {
			JSONArray array = new JSONArray(response.responseBody);
			componentNames = new ArrayList<>();
			for (int index = 0; index < array.length(); index++) {
				componentNames.add(array.getString(index));
			}
		} catch (JSONException exception) {
			LogService.error("ConfigurationUtil", "getStringListConfiguration", exception);
			componentNames = null;
		}
		synchronized (hiddenComponents) {
			hiddenComponents.put(actionType, componentNames);
		}
		
		// Completes normally even after a parse failure; callers then see a null list.
		future.complete(null);
	}
	
	public final MainThreadSafeFuture<List<String>> hideComponents(FragmentActivity activity, ViewGroup parentGroup, NativeActionType actionType) {
		MainThreadSafeFuture<List<String>> future = DebugLogFuture.logDebug("HiddenComponentUtil", "hideComponents");
		Context context = activity;
		if (getCachedComponents(actionType) == null)
			requestHiddenComponents(activity, actionType).whenComplete((aVoid, throwable) -> {
				// View changes must run on the main thread, so the walk is posted there; the
				// cached branch below runs on the caller's thread instead.
				if (throwable == null)
					activity.runOnUiThread(() -> applyHiddenComponents(context, parentGroup, getCachedComponents(actionType)).whenComplete((aVoid1, throwable2) -> future.complete(getCachedComponents(actionType))));
				else
					future.completeExceptionally(throwable);
			});
		else
			applyHiddenComponents(activity, parentGroup, getCachedComponents(actionType)).whenComplete((aVoid, throwable) -> future.complete(getCachedComponents(actionType)));
		return future;
	}
	
	private List<String> getCachedComponents(NativeActionType actionType) {
		synchronized (hiddenComponents) {
			return hiddenComponents.get(actionType);
		}
	}
	
	public final MainThreadSafeFuture<Void> requestHiddenComponents(FragmentActivity activity, NativeActionType actionType) {
		MainThreadSafeFuture<Void> future = DebugLogFuture.logDebug("HiddenComponentUtil", "fetchHiddenComponents");
		Context context = activity;
		new Thread(() -> fetchHiddenComponents(context, actionType, future)).start();
		return future;
	}
	
	public static MainThreadSafeFuture<Void> applyHiddenComponents(Context context, ViewGroup parentGroup, List<String> hiddenComponents) {
		MainThreadSafeFuture<Void> future = new MainThreadSafeFuture<>();
		if (hiddenComponents == null) {
			future.complete(null);
			return future;
		}
		for (int i = 0; i < parentGroup.getChildCount(); i++) {
			View childView = parentGroup.getChildAt(i);
			
			if (childView instanceof ViewGroup)
				applyHiddenComponents(context, (ViewGroup) childView, hiddenComponents);
			try {
				// Compares the id's entry name, e.g. an id declared as chat_button yields
				// "chat_button". Views without an id make the lookup throw and are skipped by the
				// catch.
				if (hiddenComponents.contains(context.getResources().getResourceEntryName(childView.getId()))) {
					childView.setVisibility(View.GONE);
				}
			} catch (Exception ignored) {
			}
		}
		future.complete(null);
		
		return future;
	}
}
