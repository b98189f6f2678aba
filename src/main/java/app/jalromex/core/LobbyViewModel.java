/*
 * Decides on a background thread whether the lobby page should be shown, and posts true or false
 * to lobbyResult. The check needs a current user; it fetches the company's configuration and reads
 * a boolean from it. A missing user goes to errorLiveData instead, and a failed fetch counts as
 * not showing the lobby.
 */
package app.jalromex.core;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public final class LobbyViewModel extends BaseViewModel {
   private static final String TAG = "LobbyViewModel";

   public final MutableLiveData lobbyResult = new MutableLiveData<>();

   public Boolean skipLobbyFlag;
   public Boolean showLobbyFlag;

   public LobbyViewModel(Application application) {
      super(application);
   }

   public void loadLobby() {
      // Once a result has been posted the check is not repeated. A load requested before the first
      // result lands can still start a second check.
      if (this.lobbyResult.getValue() != null) {
         return;
      }

      backgroundExecutor.execute(this::checkLobbyPage);
   }

   public void checkLobbyPage() {
      LogService.debug(TAG, "fetchConfiguration");

      User currentUser = CurrentUserHolder.currentUser;
      // With no user, lobbyResult is left unset, so a later loadLobby runs the check again.
      if (currentUser == null) {
         LogService.error(TAG, "Current User returned null");
         this.errorLiveData.postValue(
                 LocaleManager.getInstance().getLocalizedResources(getApplication().getApplicationContext()).getString(R.string.jalromex_unknown_error)
         );
         return;
      }

      // The 3 here and in the boolean lookup below pick the configuration entry for the lobby
      // page.
      ApiResponse configResponse = CompanyConfigApi.fetchConfigurations(
              getApplication().getApplicationContext(),
              3,
              currentUser.companyId);
      // A failed configuration call is treated like a disabled lobby: false is posted rather than
      // an error.
      if (!configResponse.successful) {
         ErrorLogUtil.logError("maybeSkip failed to get lobby page response: ", configResponse, TAG);
         this.lobbyResult.postValue(false);
         return;
      }

      boolean showLobby = ConfigurationUtil.getBooleanConfiguration(configResponse, 3);

      LogService.debug(TAG, "maybeSkip showLobbyPage: " + showLobby);
      if (!showLobby) {
         this.lobbyResult.postValue(false);
         return;
      }

      this.lobbyResult.postValue(true);
   }
}
