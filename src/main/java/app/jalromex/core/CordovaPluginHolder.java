package app.jalromex.core;

import ast.org.apache.cordova.cordova.CordovaPlugin;

/**
 * Process-wide static slot holding one Cordova plugin reference.
 */
public abstract class CordovaPluginHolder {

    public static CordovaPlugin plugin;
}
