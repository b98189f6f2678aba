package app.jalromex.core;

import android.content.Context;

import io.jalromex.presentation.view.activity.QueueActivity;
import io.jalromex.util.log.LogService;

import okhttp3.WebSocket;

public final class LogoutListener implements ActivityCallback {
   public final QueueActivity activity;
   
   public LogoutListener(QueueActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public final void onPositiveClick() {
      QueueViewModel viewModel = this.activity.viewModel;
      LogService.debug("QueueViewModel", "logout");
      Context context = viewModel.getApplication().getApplicationContext();
      // The C2C token is cleared when either matches check holds; otherwise the regular auth token
      // is cleared.
      if (!AudioDeviceMapper.matches(2, 6) && !AudioDeviceMapper.matches(6, 6)) {
         TokenStorage.clearAuthToken(context);
      } else {
         TokenStorage.clearC2cAuthToken(context);
      }
      
      SessionConfig.accessToken = null;
      SessionManager.getInstance().clear();
      LogSocketClient logSocketClient = LogSocketClient.getInstance();
      LogService.debug("LogSocketClient", "Disconnecting from log socket");
      WebSocket socket = logSocketClient.socket;
      // With an open socket, only the close is requested here, and the socket callback completes
      // the shutdown. The log parameters and flags are reset here when no socket exists or the
      // socket is already closing, closed or failed.
      if (socket == null || !socket.close(1000, "Manually closed")) {
         LogService.resetLogParameters();
         logSocketClient.closed = false;
         logSocketClient.connecting = false;
         logSocketClient.stopped = false;
      }
      ASTEventManager eventManager = ASTEventManager.getInstance();
      if (eventManager.eventHandler != null) {
         LogService.debug("ASTEventManager", "sending ON_USER_LOGOUT event");
         eventManager.eventHandler.onUserLogout();
      }
      // Posted last, after tokens and sessions are cleared. postValue delivers on the main thread
      // later, not immediately.
      viewModel.signalStates.postValue(null);
   }
}
