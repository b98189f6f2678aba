package app.jalromex.core;

import org.apache.cordova.CordovaPlugin;

/**
 * Process-wide static slot holding one Cordova plugin reference, and the base of that plugin:
 * native code sends events to the web page through it.
 */
public abstract class CordovaPluginHolder extends CordovaPlugin {

    public static CordovaPluginHolder plugin;

    @Override
    protected void pluginInitialize() {
        plugin = this;
    }

    /**
     * Fires the named event on the web page's document (cordova.fireDocumentEvent).
     */
    public final void sendEventToJavaScript(String eventName) {
        webView.sendJavascript("cordova.fireDocumentEvent('" + eventName + "');");
    }
}
