package app.jalromex.core;

import org.apache.cordova.CordovaPlugin;

/**
 * Process-wide static slot holding one Cordova plugin reference.
 */
public abstract class CordovaPluginHolder {

    public static CordovaPlugin plugin;
}
