package ast.io.io.ionic.keyboard;

import app.jalromex.core.HideKeyboardTask;
import app.jalromex.core.KeyboardPluginRunnable;
import app.jalromex.core.ShowKeyboardTask;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

import org.json.JSONArray;

/**
 * Cordova plugin for the soft keyboard: "show" and "close" toggle it, and "init" keeps a callback
 * open that reports the keyboard appearing ("S" and the height change) and going ("H").
 */
public class IonicKeyboard extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("close".equals(action)) {
            cordova.getThreadPool().execute(new HideKeyboardTask(this, callbackContext));
            return true;
        }
        if ("show".equals(action)) {
            cordova.getThreadPool().execute(new ShowKeyboardTask(this, callbackContext));
            return true;
        }
        if ("init".equals(action)) {
            cordova.getThreadPool().execute(new KeyboardPluginRunnable(this, callbackContext));
            return true;
        }
        return false;
    }
}
