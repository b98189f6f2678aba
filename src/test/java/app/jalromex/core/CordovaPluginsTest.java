package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.net.Uri;
import android.os.PowerManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import io.jalromex.R;

import ast.com.dooble.phonertc.PhoneRTCPlugin;
import ast.com.ionicframework.cordova.webview.IonicWebViewEngine;
import ast.nl.xservices.plugins.plugins.actionsheet.ActionSheet;
import ast.org.chromium.chromium.ChromePower;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The plug-ins as the web page calls them: through Cordova's own PluginManager, registered by
 * their class names, with the results that reach the page's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    /** A Cordova web view that keeps each callback's last result instead of sending it to JS. */
    public static final class RecordingWebView extends CordovaWebViewImpl {
        public final Map<String, PluginResult> results = new ConcurrentHashMap<>();
        public final List<String> scripts = new CopyOnWriteArrayList<>();

        public RecordingWebView(CordovaWebViewEngine engine) {
            super(engine);
        }

        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            results.put(callbackId, result);
        }

        @Override
        public void sendJavascript(String statement) {
            scripts.add(statement);
        }
    }

    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private RecordingWebView webView;
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity, threadPool);
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new RecordingWebView(new SystemWebViewEngine(activity, preferences));
        webView.init(cordova, Arrays.asList(
                new PluginEntry("ChromePower", "ast.org.chromium.chromium.ChromePower", false),
                new PluginEntry("Flashlight", "ast.nl.xservices.plugins.plugins.Flashlight", false),
                new PluginEntry("ActionSheet", "ast.nl.xservices.plugins.plugins.actionsheet.ActionSheet", false),
                new PluginEntry("Keyboard", "ast.io.io.ionic.keyboard.IonicKeyboard", false)), preferences);
    }

    @After
    public void tearDown() {
        threadPool.shutdownNow();
        CordovaPluginHolder.plugin = null;
        SessionConfig.pushToken = null;
    }

    private PluginResult exec(String service, String action, String args) throws Exception {
        String callbackId = service + action + System.nanoTime();
        webView.getPluginManager().exec(service, action, callbackId, args);
        // The background work is done when a later task on the single thread has run.
        threadPool.submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return webView.results.get(callbackId);
    }

    private static boolean keepsScreenOn(AppCompatActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void chromePowerKeepsTheScreenAndSystemAwakeUntilReleased() throws Exception {
        ChromePower power = (ChromePower) webView.getPluginManager().getPlugin("ChromePower");

        exec("ChromePower", "requestKeepAwake", "[\"display\"]");
        assertTrue(keepsScreenOn(activity));
        assertNull(power.wakeLock);

        exec("ChromePower", "requestKeepAwake", "[\"system\"]");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());

        exec("ChromePower", "releaseKeepAwake", "[]");
        assertFalse(keepsScreenOn(activity));
        assertFalse(lock.isHeld());
        assertNull(power.wakeLock);
    }

    @Test
    public void torchIsRefusedWithoutACameraAndWithoutThePermission() throws Exception {
        ShadowCamera.clearCameraInfo();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PluginResult noCamera = exec("Flashlight", "switchOn", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noCamera.getStatus());

        PluginResult off = exec("Flashlight", "switchOff", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), off.getStatus());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String callbackId = "FlashlightDenied";
        webView.getPluginManager().exec("Flashlight", "switchOn", callbackId, "[]");
        threadPool.submit(() -> { }).get(5, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(),
                webView.results.get(callbackId).getStatus());
    }

    @Test
    public void actionSheetAnswersTheChosenItemAndTheCancelIndex() throws Exception {
        String options = "[{\"title\":\"Pick\",\"buttonLabels\":[\"One\",\"Two\"],"
                + "\"addDestructiveButtonWithLabel\":\"Delete\"}]";
        String callbackId = "ActionSheetChoice";
        webView.getPluginManager().exec("ActionSheet", "show", callbackId, options);
        shadowOf(Looper.getMainLooper()).idle();
        ActionSheet sheet = (ActionSheet) webView.getPluginManager().getPlugin("ActionSheet");
        assertTrue(sheet.a.isShowing());
        // The extra item comes first, so position 1 is "One", reported 1-based as 2.
        assertEquals("One", sheet.a.getListView().getAdapter().getItem(1));
        sheet.a.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", webView.results.get(callbackId).getMessage());

        callbackId = "ActionSheetCancel";
        webView.getPluginManager().exec("ActionSheet", "show", callbackId, options);
        shadowOf(Looper.getMainLooper()).idle();
        sheet.a.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Three shown items: a cancel answers 4.
        assertEquals("4", webView.results.get(callbackId).getMessage());
    }

    @Test
    public void keyboardShowsAndHides() throws Exception {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        PluginResult noFocus = exec("Keyboard", "close", "[]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noFocus.getStatus());

        EditText field = new EditText(activity);
        activity.setContentView(field);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(field.requestFocus());
        // Robolectric's activity reports the focus it is given.
        shadowOf(activity).setCurrentFocus(field);

        PluginResult shown = exec("Keyboard", "show", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), shown.getStatus());
        assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());

        PluginResult hidden = exec("Keyboard", "close", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), hidden.getStatus());
        assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
    }

    private static WebResourceResponse request(WebViewClient client, WebView view, String url) {
        return client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static String read(WebResourceResponse response) throws Exception {
        try (InputStream data = response.getData()) {
            return new String(data.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void serverBasePathServesThePagesFromThatFolder() throws Exception {
        File base = folder.newFolder("www2");
        Files.write(new File(base, "index.html").toPath(), "<p>v2</p>".getBytes(StandardCharsets.UTF_8));
        new File(base, "js").mkdir();
        Files.write(new File(base, "js/app.js").toPath(), "var v = 2;".getBytes(StandardCharsets.UTF_8));
        CordovaPreferences preferences = new CordovaPreferences();
        IonicWebViewEngine engine = new IonicWebViewEngine(activity, preferences);
        RecordingWebView ionicWebView = new RecordingWebView(engine);
        ionicWebView.init(new CordovaInterfaceImpl(activity, threadPool), Collections.singletonList(
                new PluginEntry("IonicWebView", "ast.com.ionicframework.cordova.webview.IonicWebView", false)), preferences);

        ionicWebView.getPluginManager().exec("IonicWebView", "setServerBasePath", "IonicWebView1",
                "[\"" + base.getAbsolutePath() + "\"]");
        shadowOf(Looper.getMainLooper()).idle();

        WebView view = (WebView) engine.getView();
        assertEquals("https://localhost/", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals("<p>v2</p>", read(request(client, view, "https://localhost/")));
        assertEquals("var v = 2;", read(request(client, view, "https://localhost/js/app.js")));
        assertEquals(404, request(client, view, "https://localhost/missing.css").getStatusCode());
    }

    /** The Cordova screen's page with PhoneRTCPlugin loaded at start. */
    private RecordingWebView phoneRtcPage() {
        activity.setContentView(R.layout.activity_ast_cordova);
        CordovaPreferences preferences = new CordovaPreferences();
        RecordingWebView page = new RecordingWebView(new SystemWebViewEngine(activity, preferences));
        page.init(new CordovaInterfaceImpl(activity, threadPool), Collections.singletonList(
                new PluginEntry("PhoneRTCPlugin", "ast.com.dooble.phonertc.PhoneRTCPlugin", true)), preferences);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void hangUpAndCloseFireCloseMeetingOnThePage() throws Exception {
        RecordingWebView page = phoneRtcPage();
        assertTrue(CordovaPluginHolder.plugin instanceof PhoneRTCPlugin);

        // The notification's hang-up button in the web (Cordova) flow.
        new HangupReceiver(false).onReceive(activity, new Intent("HANGUP_RECEIVER"));
        assertEquals(Collections.singletonList("cordova.fireDocumentEvent('close_meeting');"), page.scripts);

        // The host app closes the SDK: the page hears close_meeting and the screen goes.
        activity.sendBroadcast(new Intent("io.jalromex.CLOSE_JALROMEX"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, page.scripts.size());
        assertEquals("cordova.fireDocumentEvent('close_meeting');", page.scripts.get(1));
        assertTrue(activity.isFinishing());
    }

    /** The page's destroySession ended the Janus session: the screen still closes (the plug-in's onDestroy). */
    @Test
    public void screenClosesAfterThePageEndedItsJanusSession() throws Exception {
        RecordingWebView page = phoneRtcPage();
        // A handler as createJanusGateway leaves it (its constructor needs a Janus server), then destroyed.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        JanusVideoRoomHandler handler = (JanusVideoRoomHandler) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, JanusVideoRoomHandler.class);
        new JanusVideoRoomInitCallbacks(handler).onDestroy();
        JanusCordovaCommunicator.instance = new JanusCordovaCommunicator();
        JanusCordovaCommunicator.instance.janusHandler = handler;
        try {
            page.handleDestroy();
        } finally {
            JanusCordovaCommunicator.instance = null;
        }
    }

    @Test
    public void stopCaptureAnswersWithTheBlankCapturer() throws Exception {
        RecordingWebView page = phoneRtcPage();
        RTCCameraManager.state = 1;
        RTCCameraManager.context = activity;
        RTCCameraManager.initializeVideoCapturer(false,
                PeerConnectionFactoryHolder.getInstance().getFactory().createVideoSource(false));
        try {
            page.getPluginManager().exec("PhoneRTCPlugin", "stopCapture", "stopCapture1", "[]");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PluginResult.Status.OK.ordinal(), page.results.get("stopCapture1").getStatus());
        } finally {
            RTCCameraManager.dispose();
            RTCCameraManager.switchListener = null;
        }
    }

    @Test
    public void removeViewsDetachesEveryRendererFromTheWebView() throws Exception {
        RecordingWebView page = phoneRtcPage();
        WebView view = (WebView) page.getView();
        int otherViews = view.getChildCount();
        view.addView(new SurfaceViewRenderer(activity));
        view.addView(new SurfaceViewRenderer(activity));

        page.getPluginManager().exec("PhoneRTCPlugin", "removeViews", "removeViews1", "[]");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(otherViews, view.getChildCount());
    }

    @Test
    public void aCapturedFrameIsAnsweredToItsOwnCall() throws Exception {
        RecordingWebView page = captureFrameWithChunkAnswer(new MockResponse().setBody("{}"));
        PluginResult result = page.results.get("captureFrame1");
        assertNotNull("captureFrame is answered", result);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(7, Double.parseDouble(result.getMessage()), 0);
        assertNull(page.results.get("other1"));
    }

    /** A chunk that the server refuses fails the capture instead of answering the frame's id. */
    @Test
    public void aRefusedChunkFailsTheCapture() throws Exception {
        PluginResult result = captureFrameWithChunkAnswer(new MockResponse().setResponseCode(401)).results.get("captureFrame1");
        assertNotNull("captureFrame is answered", result);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    private RecordingWebView captureFrameWithChunkAnswer(MockResponse chunkAnswer) throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("1048576"));
        server.enqueue(new MockResponse().setBody("{\"id\":7}"));
        server.enqueue(chunkAnswer);
        server.start();
        SessionConfig.useModule = 1;
        TokenStorage.authToken = "user-token";
        EndpointPreferences.mobileServiceEndpoint = "http://" + server.getHostName() + ":" + server.getPort();
        RecordingWebView page = phoneRtcPage();
        PhoneRTCPlugin plugin = (PhoneRTCPlugin) page.getPluginManager().getPlugin("PhoneRTCPlugin");
        plugin.videoSource = PeerConnectionFactoryHolder.getInstance().getFactory().createVideoSource(false);
        try {
            page.getPluginManager().exec("PhoneRTCPlugin", "captureFrame", "captureFrame1", "[42]");
            page.getPluginManager().exec("PhoneRTCPlugin", "removePictureInPictureButtons", "other1", "[]");
            plugin.videoSource.getCapturerObserver().onFrameCaptured(new VideoFrame(JavaI420Buffer.allocate(64, 48), 0, 0L));

            for (int i = 0; i < 50 && page.results.get("captureFrame1") == null; i++) {
                Thread.sleep(100);
            }
            return page;
        } finally {
            server.shutdown();
            SessionConfig.useModule = 0;
            TokenStorage.authToken = null;
            EndpointPreferences.mobileServiceEndpoint = null;
        }
    }

    /** Google Play services' check runs (they are not installed here): no platform, and no error. */
    @Test
    public void supportedPlatformIsAnsweredWithoutPlayServices() throws Exception {
        RecordingWebView page = phoneRtcPage();
        page.getPluginManager().exec("PhoneRTCPlugin", "getSupportedPlatform", "platform1", "[]");
        PluginResult result = page.results.get("platform1");
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    @Test
    public void theLaunchPushTokenIsRegistered() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        SessionConfig.pushToken = "push-1";
        RecordingWebView page = phoneRtcPage();
        String base = "http://" + server.getHostName() + ":" + server.getPort();

        page.getPluginManager().exec("PhoneRTCPlugin", "createNotificationDeviceToken", "PushToken", "[\"user-token\",\"" + base + "\"]");

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        server.shutdown();
        assertNotNull(request);
        assertEquals("/rest/api/notificationDeviceTokenService", request.getPath());
        assertEquals("Bearer user-token", request.getHeader("Authorization"));
        assertEquals("push-1", new JSONObject(request.getBody().readUtf8()).getString("regularNotificationToken"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        for (String service : new String[]{"ChromePower", "Flashlight", "ActionSheet", "Keyboard"}) {
            PluginResult result = exec(service, "noSuchAction", "[]");
            assertEquals(service, PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
        }
    }
}
