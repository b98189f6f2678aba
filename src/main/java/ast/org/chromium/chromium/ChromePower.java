/*
 * Cordova plugin that takes keep-awake requests from JavaScript and hands each lock or release to
 * a task run on the UI thread, given this plugin instance. Destroy and reset also queue a release.
 */
package ast.org.chromium.chromium;

import android.os.PowerManager;

import app.jalromex.core.PowerLockTask;
import app.jalromex.core.PowerUnlockTask;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;

public class ChromePower extends CordovaPlugin {
	public PowerManager.WakeLock wakeLock = null;
	
	@Override
	public final boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
		if("requestKeepAwake".equals(action)) {
			// A missing first argument gives an empty string rather than null.
			String lockType = args.optString(0);
			cordova.getActivity().runOnUiThread(new PowerLockTask(this, lockType));
			// Returns before the task runs; callbackContext is never answered here.
			return true;
		} else if("releaseKeepAwake".equals(action)) {
			cordova.getActivity().runOnUiThread(new PowerUnlockTask(this));
			return true;
		}
	
		// False tells Cordova the action is unknown.
		return false;
	}
	
	@Override
	public final void onDestroy() {
		cordova.getActivity().runOnUiThread(new PowerUnlockTask(this));
	}
	
	@Override
	public final void onReset() {
		cordova.getActivity().runOnUiThread(new PowerUnlockTask(this));
	}
}
