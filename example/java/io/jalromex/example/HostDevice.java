package io.jalromex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import io.jalromex.Jalromex;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example host's device: runs HostActivity under Robolectric (its JUnit runner, called from main)
 * and does the part of Android's system that Robolectric leaves to its caller: it keeps the main
 * looper running in step with the clock, creates the activities and services that the app starts and
 * moves the screens through their lifecycle (a finished screen's result goes to the one that asked
 * for it), answers permission requests and pickers as the user types, and
 * prints what the user sees. Commands come from stdin, one a line (README: "Run the example host").
 * Not a test: `mvn test` compiles it and runs nothing of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCameras.Session.class, HostCameras.SurfaceImage.class, HostCameras.Texture.class, HostCameras.Recorder.class, HostCameras.Torch.class,
        HostCameras.Decoder.class, DeviceActivity.class, DevicePendingIntent.class})
public class HostDevice {
    private static final String TRUST_STORE = "stubs/janus/run/truststore.jks";

    public static void main(String[] args) {
        System.setProperty("host.args", String.join("\n", args));
        // The replacement Janus's self-signed certificate, when stubs/janus has made it.
        if (new File(TRUST_STORE).exists()) {
            System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        Result result = JUnitCore.runClasses(HostDevice.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile boolean ended;
    private Application app;
    /** The back stack, top first; the activities in started have been started. */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Set<Activity> started = new HashSet<>();
    /** The activity that started each intent for a result, which gets that result when the started one finishes. */
    private final Map<Intent, ActivityController<? extends Activity>> callers = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The Cordova screens' bridge secrets, which cordova.js gets at each page load. */
    private final Map<Activity, Integer> bridges = new HashMap<>();
    /** The calls typed on a Cordova screen before its page had loaded, which exec makes once it has. */
    private final Map<Activity, List<String[]>> held = new HashMap<>();
    private final PictureInPicture pictureInPicture = new PictureInPicture();
    /** The page that each web view has loaded. */
    private final Map<WebView, String> pages = new HashMap<>();
    private final Set<TextView> messages = new HashSet<>();
    private final Set<Notification> notified = new HashSet<>();
    private Activity host;
    private Intent asked;
    private Activity asking;
    /** The last request for a screen outside the app (a system picker), and who asked. */
    private Intent outside;
    private Activity outsideFrom;
    private List<Object> shown = List.of();
    private String printed = "";
    private int toasts;
    private int calls;
    private int startIds;
    private long clock;
    private long waitUntil;
    private Gps gps;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        device();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("stdin: " + e);
            }
            ended = true;
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        String[] args = Arrays.stream(System.getProperty("host.args").split("\n")).filter(a -> !a.isEmpty()).toArray(String[]::new);
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, HostActivity.class).putExtra("args", args));
        host = activities.getLast().get();
        clock = now();
        while (true) {
            step();
            if (activities.isEmpty()) {
                System.out.println("the host app has finished");
                return;
            }
            if (now() < waitUntil) {
                TimeUnit.MILLISECONDS.sleep(20);
                continue;
            }
            if (waitUntil != 0) {
                waitUntil = 0;
                printIfChanged();
            }
            boolean last = ended;
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null && last) {
                return;
            }
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line);
                try {
                    command(line.trim());
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
                step();
                if (!activities.isEmpty()) printIfChanged();
            }
        }
    }

    /**
     * The device's own settings: an ANDROID_ID, a WebView package, runtime permissions not yet granted,
     * and the host app's manifest entries merged in.
     */
    private void device() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9c2a7e5b1d4c60");
        // A ringtone and a notification sound that the media player can open.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        for (String sound : new String[] {"content://media/internal/audio/media/1", Settings.System.DEFAULT_NOTIFICATION_URI.toString()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // Robolectric's unlocked keyguard calls back a dismiss request's callback, which Android lets the
        // caller leave out (the incoming-call screen does): the keyguard is locked, which the app reads nowhere.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Robolectric grants every permission: a new device has granted none of Android's runtime ones.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(app, HostActivity.class);
        ActivityInfo activity = new ActivityInfo();
        activity.name = launcher.getClassName();
        activity.packageName = launcher.getPackageName();
        activity.exported = true;
        packages.addOrUpdateActivity(activity);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        ApplicationInfo application = packages.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle metaData = application.metaData != null ? application.metaData : new Bundle(); // the SDK's own entries stay
        metaData.putString("io.jalromex.JalromexEventHandler", HostActivity.Events.class.getName());
        application.metaData = metaData;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        packages.installPackage(webView);
        ShadowWebView.setCurrentWebViewPackage(webView);
        // HMS Core, when the host is started with device.hms=true.
        if (Arrays.asList(System.getProperty("host.args").split("\n")).contains("device.hms=true")) {
            PackageInfo hms = new PackageInfo();
            hms.packageName = "com.huawei.hwid";
            packages.installPackage(hms);
        }
        gps = new Gps(app);
        HostCameras.install(app);
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    private static long now() {
        return Instant.now().toEpochMilli();
    }

    /** Runs the main looper up to now, then does what the app asked of the system meanwhile. */
    private void step() {
        try {
            long now = now();
            gps.step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            pictureInPicture.step(activities);
            for (ActivityController<? extends Activity> c : activities) load(c.get(), find(c.get().getWindow().getDecorView(), WebView.class));
            bridges.forEach((activity, secret) -> results(prompt(find(activity.getWindow().getDecorView(), WebView.class), "0", "gap_poll:" + secret)));
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.destroy();
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                startService(intent);
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> service = it.next();
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    it.remove();
                    service.destroy();
                }
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
                if (forResult != null && forResult.requestCode >= 0 && !activities.isEmpty()) callers.put(intent, activities.peek());
                start(intent);
            }
            finished();
            if (activities.isEmpty()) return;
            Activity top = activities.peek().get();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            List<Object> onScreen = new ArrayList<>(dialogs());
            onScreen.add(0, top);
            if (!onScreen.equals(shown)) {
                shown = onScreen;
                print();
            }
            messages(top);
            notifications();
        } catch (Throwable e) {
            System.out.println("crash:");
            e.printStackTrace(System.out);
        }
    }

    /**
     * The web view's part, which Robolectric's only records: a page that the app loads starts and finishes loading;
     * meanwhile cordova.js inits the bridge (the page's start dropped the last page's secret). The calls typed
     * before it had loaded go then.
     */
    private void load(Activity activity, WebView web) {
        String url = web == null ? null : web.getUrl();
        if (url == null || url.startsWith("javascript:") || url.equals(pages.put(web, url))) return;
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        bridges.put(activity, Integer.valueOf(prompt(web, "", "gap_init:0")));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        for (String[] call : held.getOrDefault(activity, List.of())) exec(activity, call[0], call[1], call[2]);
        held.remove(activity);
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startIds);
    }

    /** Creates the started activity on top of the stack; the screen below goes through pause and stop. */
    private void start(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            asked = intent;
            asking = activities.peek().get();
            System.out.println("permission request: "
                    + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow / deny)");
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            System.out.println("opens outside the app: " + intent);
            outside = intent;
            outsideFrom = activities.peek().get();
            return;
        }
        if (reuse(intent, type)) return;
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && activities.stream().anyMatch(c -> c.get().getClass() == type);
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == host) break;
            if (clearTask || clearTop) c.get().finish();
            if (c.get().getClass() == type) clearTop = false;
        }
        ActivityController<? extends Activity> top = activities.peek();
        boolean covers = top != null && started.contains(top.get());
        if (covers) top.pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).create();
        activities.push(next);
        if (!next.get().isFinishing()) {
            next.start().postCreate(null).resume().visible();
            started.add(next.get());
        }
        if (covers) top.stop();
    }

    /** A singleTask activity already in the stack gets the intent; the screens above it finish. */
    private boolean reuse(Intent intent, Class<? extends Activity> type) {
        ActivityController<? extends Activity> old = activities.stream()
                .filter(c -> c.get().getClass() == type && !c.get().isFinishing()).findFirst().orElse(null);
        try {
            if (old == null || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (activities.peek().get() == host) sdkToFront();
        for (ActivityController<? extends Activity> c : activities) {
            if (c == old) break;
            c.get().finish();
        }
        if (old == activities.peek() && started.contains(old.get())) old.pause().newIntent(intent).resume();
        else old.newIntent(intent);
        return true;
    }

    /** Home, then the host app: the host's screen comes to the front; the SDK's screen stops, or stays in its picture-in-picture window. */
    private void home() {
        ActivityController<? extends Activity> top = activities.peek();
        ActivityController<? extends Activity> front = activities.stream().filter(c -> c.get() == host).findFirst().orElse(null);
        if (front == null || front == top) {
            System.out.println("the host's screen is not behind another");
            return;
        }
        boolean window = pictureInPicture.userLeaves(top);
        if (!window) top.pause();
        activities.remove(front);
        activities.push(front);
        front.restart().resume();
        if (!window) top.stop();
    }

    /** The SDK's screens come back over the host's screen that home brought to the front, which stops behind them. */
    private void sdkToFront() {
        ActivityController<? extends Activity> front = activities.pop();
        activities.addLast(front);
        front.pause();
        if (!pictureInPicture.expand(activities.peek())) activities.peek().restart().resume();
        front.stop();
    }

    /** The picture-in-picture window: `pip expand` brings it back to full screen, `pip <title>` taps one of its actions. */
    private void pip(String action) throws PendingIntent.CanceledException {
        ActivityController<? extends Activity> window = pictureInPicture.window(activities);
        if (window == null) System.out.println("no window is in picture-in-picture");
        else if (!action.equals("expand")) pictureInPicture.tap(window.get(), action);
        else if (activities.peek().get() == host) sdkToFront();
        else pictureInPicture.expand(window);
    }

    /** Destroys the finished activities; when the top one finished, the one below comes back. */
    private void finished() {
        ActivityController<? extends Activity> top = activities.peek();
        boolean uncovered = false;
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (!c.get().isFinishing()) continue;
            it.remove();
            boolean window = pictureInPicture.close(c); // stops from its pause in the window
            if (started.remove(c.get()) && c == top && !window) c.pause().stop();
            ActivityController<? extends Activity> caller = callers.remove(c.get().getIntent());
            if (caller != null && activities.contains(caller) && !caller.get().isFinishing()) {
                shadowOf(caller.get()).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
            c.destroy();
            bridges.remove(c.get());
            held.remove(c.get());
            uncovered |= c == top;
        }
        if (uncovered && !activities.isEmpty()) {
            ActivityController<? extends Activity> c = activities.peek();
            if (started.add(c.get())) c.start().postCreate(null).resume().visible();
            else c.restart().resume();
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        Activity top = activities.peek().get();
        switch (words[0]) {
            case "screen" -> {
                printed = "";
                printIfChanged();
            }
            case "tap" -> {
                View view = target(rest);
                while (view != null && !view.isClickable() && view.getParent() instanceof View parent) {
                    // A list row: the touch reaches the list as an item click.
                    if (parent instanceof AdapterView<?> list) {
                        int position = list.getPositionForView(view);
                        System.out.println("tapped: " + list.performItemClick(view, position, list.getItemIdAtPosition(position)));
                        return;
                    }
                    view = parent;
                }
                System.out.println(view == null ? "nothing shown is " + rest : "tapped: " + view.performClick());
            }
            case "type" -> {
                String[] idAndText = rest.split("\\s+", 2);
                View view = target(idAndText[0]);
                if (view instanceof TextView text) text.setText(idAndText.length > 1 ? idAndText[1] : "");
                System.out.println(view instanceof TextView ? "typed" : "no text field " + idAndText[0]);
            }
            case "back" -> {
                List<Dialog> dialogs = dialogs();
                if (dialogs.isEmpty()) top.onBackPressed();
                else dialogs.get(dialogs.size() - 1).onBackPressed();
            }
            case "allow", "deny" -> answer(words[0].equals("allow"));
            case "pick" -> pick(rest);
            case "wait" -> waitUntil = now() + (long) (Double.parseDouble(rest) * 1000);
            case "close" -> Jalromex.closeExternally(host);
            case "open" -> System.out.println("isSdkOpen: " + Jalromex.isSdkOpen());
            case "resume" -> Jalromex.resumeSdk(host);
            case "home" -> home();
            case "pip" -> pip(rest);
            case "check" -> {
                String[] keyAndToken = rest.split("\\s+");
                Jalromex.c2cAgentModuleHasValidToken(host, keyAndToken[0], keyAndToken.length > 1 ? keyAndToken[1] : null)
                        .whenComplete((valid, e) -> System.out.println("c2cAgentModuleHasValidToken: " + (e == null ? valid : e)));
            }
            case "notification" -> notification(rest);
            case "location" -> gps.set(rest);
            case "exec" -> {
                String[] call = rest.split("\\s+", 3);
                exec(top, call[0], call[1], call.length > 2 ? call[2] : "[]");
            }
            default -> System.out.println("commands: tap, type, back, allow, deny, pick, wait, screen, close, open, resume, check, exec, notification, location, home, pip");
        }
    }

    private void answer(boolean allow) {
        if (asked == null) {
            System.out.println("no permission request is pending");
            return;
        }
        Intent request = asked;
        asked = null;
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The permission controller's answer, as its screen returns it to the asking activity.
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The system picker's answer to the last outside request: the given file, or a cancel without one. */
    private void pick(String path) {
        if (outside == null) {
            System.out.println("no picker is open");
            return;
        }
        Intent request = outside;
        outside = null;
        boolean picked = !path.isEmpty() && new File(path).isFile();
        shadowOf(outsideFrom).receiveResult(request, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                picked ? new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())) : null);
        System.out.println(picked ? "picked " + path : "picker cancelled");
    }

    /**
     * Calls a plug-in as cordova.js's prompt bridge does: gap_init (polling mode) gives the bridge
     * secret, "gap:" runs PluginManager.exec, gap_poll fetches what the native side sent later.
     */
    private void exec(Activity top, String service, String action, String args) {
        WebView web = find(top.getWindow().getDecorView(), WebView.class);
        if (web == null) {
            System.out.println("no web view on this screen");
            return;
        }
        if (!bridges.containsKey(top) || !web.getUrl().equals(pages.get(web))) {
            held.computeIfAbsent(top, a -> new ArrayList<>()).add(new String[] {service, action, args});
            System.out.println("exec waits for the page to load");
            return;
        }
        String callbackId = service + ++calls;
        System.out.println("exec " + callbackId);
        results(prompt(web, args, "gap:" + new JSONArray().put(bridges.get(top)).put(service).put(action).put(callbackId)));
    }

    private static String prompt(WebView web, String message, String defaultValue) {
        String[] answer = {null};
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), message, defaultValue, result);
        return answer[0];
    }

    /** Prints Cordova's encoded native-to-JS messages: plug-in results and JavaScript for the web view. */
    private static void results(String encoded) {
        while (encoded != null && encoded.indexOf(' ') > 0) {
            int space = encoded.indexOf(' ');
            int end = space + 1 + Integer.parseInt(encoded.substring(0, space));
            String message = encoded.substring(space + 1, end);
            encoded = encoded.substring(end);
            if (message.startsWith("J")) {
                System.out.println("javascript: " + message.substring(1));
                continue;
            }
            String[] parts = message.split(" ", 3);
            String payload = parts[2];
            String value = switch (payload.isEmpty() ? ' ' : payload.charAt(0)) {
                case 's' -> '"' + payload.substring(1) + '"';
                case 'n' -> payload.substring(1);
                case 't' -> "true";
                case 'f' -> "false";
                case 'N' -> "null";
                default -> payload;
            };
            System.out.println("result " + parts[1] + ": " + PluginResult.Status.values()[Integer.parseInt(parts[0].substring(2))]
                    + " " + value + (parts[0].charAt(1) == '1' ? " (keepCallback)" : ""));
        }
    }

    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>(new LinkedHashSet<>(ShadowDialog.getShownDialogs())); // a dialog shown again counts once
        dialogs.removeIf(dialog -> !dialog.isShowing());
        return dialogs;
    }

    private String screen() {
        StringBuilder out = new StringBuilder("screen: " + activities.peek().get().getClass().getName() + "\n");
        views(activities.peek().get().getWindow().getDecorView(), out);
        pictureInPicture.print(activities, out);
        for (Dialog dialog : dialogs()) {
            out.append("dialog: ").append(dialog.getClass().getName()).append('\n');
            views(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private void print() {
        printed = screen();
        System.out.print(printed);
    }

    private void printIfChanged() {
        if (!screen().equals(printed)) print();
    }

    /** Each visible view with a text or an id (containers only when clickable): id name, class, text, hint, checked state. */
    private static void views(View view, StringBuilder out) {
        if (!view.isShown()) {
            VideoViews.gone(view, out);
            return;
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView text) {
            if (text.length() > 0) line.append(" \"").append(text.getText().toString().strip().replace("\n", "\\n")).append('"');
            else if (text instanceof EditText) line.append(" \"\""); // an empty field shows too
            if (text.getHint() != null) line.append(" hint \"").append(text.getHint()).append('"');
        }
        if (view instanceof WebView web) line.append(" url \"").append(web.getUrl()).append('"');
        if (view instanceof Checkable checkable) line.append(checkable.isChecked() ? " checked" : " unchecked");
        if (view.getContentDescription() != null) line.append(" description \"").append(view.getContentDescription()).append('"');
        line.append(VideoViews.shown(view));
        String id = idName(view);
        boolean named = id != null && !(view instanceof ViewGroup && !view.isClickable())
                && !view.getResources().getResourcePackageName(view.getId()).equals("android");
        if (line.length() > 0 || named) {
            out.append("  ").append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName()).append(line).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
        }
    }

    static String idName(View view) {
        try {
            return view.getId() >>> 24 == 0 || view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Snackbar and in-screen toast texts, printed when they appear. */
    private void messages(Activity top) {
        Set<TextView> now = new HashSet<>();
        collect(top.getWindow().getDecorView(), now);
        for (TextView text : now) {
            if (!messages.contains(text)) System.out.println(idName(text) + ": " + text.getText());
        }
        messages.retainAll(now);
        messages.addAll(now);
    }

    private static void collect(View view, Set<TextView> out) {
        if (!view.isShown()) return;
        String id = idName(view);
        if (view instanceof TextView text && ("snackbar_text".equals(id) || "custom_toast_text".equals(id))) out.add(text);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The notification shade: each notification posted is printed once, with its actions' titles. */
    private void notifications() {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!notified.add(n)) continue;
            StringBuilder line = new StringBuilder("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) line.append(" [").append(action.title).append(']');
            System.out.println(line);
        }
    }

    /** Taps the newest shown notification's action by its title, its body ("open"), or shows it full screen ("full-screen"). */
    private void notification(String name) throws PendingIntent.CanceledException {
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Notification n = shown.get(i);
            PendingIntent intent = name.equals("open") ? n.contentIntent : name.equals("full-screen") ? n.fullScreenIntent : null;
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (name.equalsIgnoreCase(String.valueOf(action.title))) intent = action.actionIntent;
            }
            if (intent != null) {
                intent.send();
                System.out.println("notification: " + name);
                return;
            }
        }
        System.out.println("no notification shown offers " + name);
    }

    /** The shown view (dialogs first, newest first) whose id name or text is the given one. */
    private View target(String name) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(activities.peek().get().getWindow().getDecorView());
        // "parent/child" names a view inside another, where the same id repeats (the feedback's rating bars).
        String[] path = name.split("/");
        for (View root : roots) {
            View view = root;
            for (int i = 0; i < path.length && view != null; i++) view = match(view, path[i]);
            if (view != null) return view;
        }
        return null;
    }

    private static View match(View view, String name) {
        if (!view.isShown()) return null;
        if (name.equals(idName(view)) || view instanceof TextView text && name.equalsIgnoreCase(text.getText().toString())
                || name.equalsIgnoreCase(String.valueOf(view.getContentDescription())) // an image button by its description
                || view instanceof EditText && name.equals(view.getClass().getSimpleName())) { // a field with no id by its class
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = match(group.getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
