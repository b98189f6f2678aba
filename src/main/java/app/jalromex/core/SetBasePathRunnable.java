/*
 * Sets the server base path of an Ionic web view's engine from a Runnable. The engine must be an
 * IonicWebViewEngine, or the cast throws.
 */
package app.jalromex.core;

import ast.com.ionicframework.cordova.webview.IonicWebView;
import ast.com.ionicframework.cordova.webview.IonicWebViewEngine;

public final class SetBasePathRunnable implements Runnable {
    public final IonicWebView webView;
    public final String basePath;

    public SetBasePathRunnable(IonicWebView webView, String basePath) {
        this.webView = webView;
        this.basePath = basePath;
    }

    @Override
    public final void run() {
        ((IonicWebViewEngine) this.webView.webView.getEngine()).setServerBasePath(this.basePath);
    }
}
