package ast.com.ionicframework.cordova.webview;

import app.jalromex.core.SetBasePathRunnable;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that points the web view's local server at another folder of web files
 * ("setServerBasePath"). It needs IonicWebViewEngine as the web view engine.
 */
public class IonicWebView extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("setServerBasePath".equals(action)) {
            cordova.getActivity().runOnUiThread(new SetBasePathRunnable(this, args.getString(0)));
            return true;
        }
        return false;
    }
}
