package ast.com.ionicframework.cordova.webview;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.jalromex.core.PathTree;
import app.jalromex.core.RouteHandler;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The system web view engine with a local server: requests to the app's origin (the "scheme" and
 * "hostname" preferences, https://localhost by default) are answered from the folder set by
 * setServerBasePath, and from the app's assets until one is set. Chosen with the "webview"
 * preference.
 */
public class IonicWebViewEngine extends SystemWebViewEngine {

    /**
     * The local server's routes: scheme, authority, then path segments.
     */
    public final PathTree routes = new PathTree();

    public String scheme;

    public String hostname;

    public IonicWebViewEngine(Context context, CordovaPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        // The same origin SystemWebViewClient serves the assets at.
        scheme = preferences.getString("scheme", "https");
        hostname = preferences.getString("hostname", "localhost");
        webView.setWebViewClient(new LocalServerClient(this));
    }

    /**
     * Serves the app's origin from the files under path and reloads its start page.
     */
    public void setServerBasePath(String path) {
        RouteHandler handler = new RouteHandler(path);
        routes.addRoute(scheme, hostname, null, handler);
        routes.addRoute(scheme, hostname, "**", handler);
        loadUrl(scheme + "://" + hostname + "/", false);
    }

    /**
     * Answers the requests that match a route; the others go to Cordova's own handling.
     */
    public static final class LocalServerClient extends SystemWebViewClient {
        public final IonicWebViewEngine engine;

        public LocalServerClient(IonicWebViewEngine engine) {
            super(engine);
            this.engine = engine;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Object handler = engine.routes.match(request.getUrl());
            if (handler != null) {
                return ((RouteHandler) handler).handle(request.getUrl());
            }
            return super.shouldInterceptRequest(view, request);
        }
    }
}
