/*
 * Decides whether the link notification option is offered, and sends it. fetchConfiguration loads
 * the company setting over REST and posts true to enabled only if the setting is activated, has at
 * least one detail entry and no notification is recorded for the current appointment; every other
 * path posts false or an error message. sendLinkNotification reuses the appointment and detail
 * captured by fetchConfiguration and posts the request; on success it records the appointment id
 * and disables the option. Both wait for their HTTP responses on the calling thread, so the Async
 * variants hand them to backgroundExecutor.
 */
package app.jalromex.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class LinkNotificationViewModel extends BaseViewModel
{
  /**
   * Posted with postValue, so it can be set from the background executor; observers see the final
   * decision of each fetch or send.
   */
  public final MutableLiveData<Boolean> enabled = new MutableLiveData<>();

  public final MutableLiveData<String> errorMessage = new MutableLiveData<>();

  /**
   * First detail entry from the last fetch that got that far; its text is inserted into the
   * send-failure message.
   */
  public TextHolder linkNotificationConfig;

  /**
   * Snapshot of CurrentUserHolder.currentUser taken by fetchConfiguration. sendLinkNotification
   * reads only this field, so without a prior fetch it reports the unknown error.
   */
  public User currentAppointment;

  public LinkNotificationViewModel(Application application)
  {
    super(application);
  }

  public final void fetchConfigurationAsync()
  {
    backgroundExecutor.execute(this::fetchConfiguration);
  }

  public final void fetchConfiguration()
  {
    LogService.debug("LinkNotificationViewModel", "fetchConfiguration");

    currentAppointment = CurrentUserHolder.currentUser;
    if (currentAppointment == null)
    {
      LogService.error("LinkNotificationViewModel", "Current User returned null");
      errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
      return;
    }

    Context context = getApplication().getApplicationContext();
    ApiResponse response = fetchLinkNotificationFromRest(context);
    // A failed request disables the option without showing an error.
    if (!response.successful)
    {
      ErrorLogUtil.logError("failed to getLinkNotificationSettings response: ", response,  "LinkNotificationViewModel");
      enabled.postValue(false);
      return;
    }

    try
    {
      String responseString = response.responseBody;
      // Malformed JSON throws JSONException, caught below, which leaves the option disabled.
      LinkNotificationConfig linkNotificationConfig = LinkNotificationConfig.parse(responseString);

      if (linkNotificationConfig.activated)
      {
        context = this.getApplication().getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + "_jalromex_pref", Context.MODE_PRIVATE);
        // A stored value equal to the current appointment id disables the option, and an empty
        // string counts as not sent.
        String sentNotificationAppoinmentId = sharedPreferences.getString("link_notification", null);
        if (sentNotificationAppoinmentId != null)
        {
          if (currentAppointment.appointmentId != null && sentNotificationAppoinmentId.equals(currentAppointment.appointmentId.toString()))
          {
            // link notification already sent
            enabled.postValue(false);
            return;
          }
        }

        // Only the first entry is used; an empty list is logged as a configuration error.
        if (!linkNotificationConfig.details.isEmpty())
        {
          this.linkNotificationConfig = (TextHolder) linkNotificationConfig.details.get(0);
          enabled.postValue(true);
          return;
        }
        else
        {
          LogService.error("LinkNotificationViewModel", "LinkNotificationDetailConfigurations is empty");
          enabled.postValue(false);
          return;
        }
      }
    }
    catch (JSONException e)
    {
      LogService.error("LinkNotificationViewModel", "failed to parse link notification settings: " + e.getMessage());
    }
    // Reached when the setting is not activated or the response could not be parsed.
    enabled.postValue(false);
  }

  private ApiResponse fetchLinkNotificationFromRest(Context context)
  {
    try
    {
      String endpoint = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/companySettingsService/getLinkNotificationSettings";
      Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
      return HttpRequestUtil.sendAuthorizedRequest(context, endpoint, HttpMethod.GET, null, headers, null);
    }
    catch (Exception e)
    {
      // Exceptions become a failed ApiResponse, so callers only check successful.
      return ApiBase.fromException(e);
    }
  }

  public final void sendLinkNotificationAsync(String correlationId)
  {
    backgroundExecutor.execute(() -> sendLinkNotification(correlationId));
  }

  public final void sendLinkNotification(String correlationId)
  {
    LogService.debug("LinkNotificationViewModel", "sendLinkNotification");
    if (currentAppointment == null || currentAppointment.appointmentId == null)
    {
      LogService.error("LinkNotificationViewModel", "Current User returned null");
      errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error));
      return;
    }

    Context context = getApplication().getApplicationContext();
    // The Long id is sent as its decimal string.
    ApiResponse response = sendLinkNotificationRest(context, currentAppointment.appointmentId.toString(), correlationId);
    if (!response.successful)
    {
      ErrorLogUtil.logError("failed to sendLinkNotification response: ", response,  "LinkNotificationViewModel");
      errorMessage.postValue(LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_link_notification_error, linkNotificationConfig.text));
    }
    else
    {
      LogService.debug("LinkNotificationViewModel", "sendLinkNotification successful");
      // Stores the id through SharedPrefsWriter; fetchConfiguration compares the stored
      // "link_notification" preference with the appointment id to keep the option off.
      SharedPrefsWriter.saveLinkNotification(getApplication().getApplicationContext(), currentAppointment.appointmentId.toString());
      enabled.postValue(false);
    }
  }

  private ApiResponse sendLinkNotificationRest(Context context, String appointmentId, String correlationId)
  {
    try
    {
      String endpoint = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/linkNotificationService";
      Headers.Builder headers = new Headers.Builder().set("Content-Type", "application/json");
      JSONObject json = new JSONObject();
      json.put("appointmentId", appointmentId);
      json.put("correlationId", correlationId);
      // okhttp3's RequestBody.create(MediaType, String) encodes the JSON text as the POST body.
      RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
      return HttpRequestUtil.sendAuthorizedRequest(context, endpoint, HttpMethod.POST, null, headers, body);
    }
    catch (Exception e)
    {
      return ApiBase.fromException(e);
    }
  }
}
