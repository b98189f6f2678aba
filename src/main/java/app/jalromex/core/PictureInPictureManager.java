/*
 * Manages Android picture-in-picture for a call screen: it decides whether PiP may be used, enters
 * PiP, toggles auto-enter, and shows microphone, camera and switch-camera buttons in the PiP
 * window. One shared PictureInPictureParams.Builder carries settings across calls, so aspect
 * ratio, auto-enter and actions set by one method are reapplied by the next build(). Button taps
 * come back as broadcasts whose action strings match the filters registerActionReceivers installs
 * on the single actionReceiver. enableAutoEnter, disableAutoEnter, clearRemoteActions,
 * buildRemoteActions and enterPictureInPictureMode first call isPipSupported and return, or throw,
 * when it is false.
 */
package app.jalromex.core;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;

import androidx.appcompat.app.AppCompatActivity;

import ast.com.dooble.phonertc.PhoneRTCPlugin;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;

public final class PictureInPictureManager {

    /**
     * Creates the shared instance on the first call and returns the same object afterwards; the
     * public instance field can also be read or replaced directly.
     */
    public static PictureInPictureManager getInstance() {
        if (PictureInPictureManager.instance == null) {
            PictureInPictureManager.instance = new PictureInPictureManager();
        }
        return PictureInPictureManager.instance;
    }

    public static PictureInPictureManager instance;
    /**
     * One receiver handles all five button actions; it is constructed with this manager.
     */
    public final PictureInPictureReceiver actionReceiver = new PictureInPictureReceiver(this);
    /**
     * Set unconditionally by enterPictureInPictureMode, but by setPhoneRtcPlugin only while still
     * null, so a listener passed to enterPictureInPictureMode always wins.
     */
    public PictureInPictureActionListener listener;
    /**
     * Created lazily and kept for the manager's life, so settings accumulate. For example, actions
     * set by buildRemoteActions remain in the params that enableAutoEnter or disableAutoEnter
     * later build and apply.
     */
    public PictureInPictureParams.Builder paramsBuilder;

    /**
     * Turns on automatic PiP entry on API S and above and applies the current params. On older
     * versions the params are still applied and the receivers registered, but auto-enter is not
     * set.
     */
    public void enableAutoEnter(AppCompatActivity activity) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        LogService.debug("PictureInPictureManager", "enableAutoEnter android version: " + currentApiVersion);

        if (!isPipSupported(activity)) {
            LogService.debug("PictureInPictureManager", "enableAutoEnter: pip is disabled or not supported");
            return;
        }

        ensureParamsBuilder();

        if(currentApiVersion >= Build.VERSION_CODES.S) {
            paramsBuilder.setAutoEnterEnabled(true);
        }

        activity.setPictureInPictureParams(paramsBuilder.build());

        registerActionReceivers(activity);
    }

    /**
     * Remove any user-defined system ui button actions from the picture in picture mode.
     * 清除画中画模式中用户定义的系统 UI 按钮操作。
     */
    @SuppressWarnings("unused")
    public void clearRemoteActions(AppCompatActivity activity) {
        if (!isPipSupported(activity)) {
            return;
        }

        // pictureInPictureParams cannot be changed if not in PiP mode 不在PiP模式下，画中画布局功能不能被更改
        if (!activity.isInPictureInPictureMode()) {
            return;
        }

        try {
            // Unregistering stops button broadcasts from reaching actionReceiver once the buttons
            // are gone.
            ReceiverUtils.unregisterReceiver(activity, this.actionReceiver);
        }
        catch (Exception e) {
            // ignore, if not registered
        }

        ensureParamsBuilder();

        // Use an empty Array List to clear actions
        // 使用空数组列表清除actions
        ArrayList<RemoteAction> actions = new ArrayList<>();
        // An empty list, not null, is passed so that the params applied below carry no buttons.
        this.paramsBuilder.setActions(actions);

        activity.setPictureInPictureParams(this.paramsBuilder.build());
    }

    /**
     * Enters picture in picture mode and adds the microphone and camera actions.
     * 进入画中画模式并添加麦克风和相机操作。
     * @throws Exception if picture in picture is not supported or could not be started
     */
    public void enterPictureInPictureMode(AppCompatActivity activity, PictureInPictureActionListener listener, boolean isMicrophoneEnabled, boolean isCameraEnabled) throws Exception {

        LogService.debug("PictureInPictureManager", "enterPictureInPictureMode isMicrophoneOn: " + isMicrophoneEnabled + " isCameraOn: " + isCameraEnabled);

        if (!isPipSupported(activity)) {
            LogService.debug("PictureInPictureManager", "enterPictureInPictureMode: pip is disabled or not supported");
            // The exception message comes from resources localized through LocaleManager.
            LocaleManager localeManager = LocaleManager.getInstance();
            Resources resources = localeManager.getLocalizedResources(activity);
            throw new Exception(resources.getString(R.string.jalromex_pip_not_supported));
        }

        // Unlike ensureParamsBuilder, a builder created here gets neither the 2:3 aspect ratio nor
        // the seamless-resize setting. Once it exists, later ensureParamsBuilder calls leave it
        // unchanged.
        if (this.paramsBuilder == null) {
            this.paramsBuilder = new PictureInPictureParams.Builder();
        }

        // Replaces any earlier listener, including one set through setPhoneRtcPlugin.
        this.listener = listener;

        // PiP is entered with whatever the builder already holds. Buttons for the given microphone
        // and camera states are added only after entry succeeds, and a false result becomes a
        // localized exception.
        boolean success = activity.enterPictureInPictureMode(this.paramsBuilder.build());
        if (success) {
            registerActionReceivers(activity);
            buildRemoteActions(activity,isMicrophoneEnabled,isCameraEnabled);

        } else {
            LogService.debug("PictureInPictureManager", "enterPictureInPictureMode: could not enter pip");
            LocaleManager localeManager = LocaleManager.getInstance();
            Resources resources = localeManager.getLocalizedResources(activity);
            throw new Exception(resources.getString(R.string.jalromex_pip_could_not_start));
        }
    }

    /**
     * Registers actionReceiver for the five button actions. It unregisters first, so each of the
     * repeated calls from the other methods starts from an unregistered receiver.
     */
    public void registerActionReceivers(AppCompatActivity activity) {
        LogService.debug("PictureInPictureManager", "registerActionReceivers");

        try {
            ReceiverUtils.unregisterReceiver(activity, this.actionReceiver);
        }
        catch (Exception e) {
            // ignore, if not registered
        }

        // These action strings must match the Intent actions built in buildRemoteActions, or
        // button taps are not delivered to the receiver.
        ReceiverUtils.registerReceiver(activity, this.actionReceiver, new IntentFilter("CLOSE_MICROPHONE"));
        ReceiverUtils.registerReceiver(activity, this.actionReceiver, new IntentFilter("OPEN_MICROPHONE"));
        ReceiverUtils.registerReceiver(activity, this.actionReceiver, new IntentFilter("CLOSE_CAMERA"));
        ReceiverUtils.registerReceiver(activity, this.actionReceiver, new IntentFilter("OPEN_CAMERA"));
        ReceiverUtils.registerReceiver(activity, this.actionReceiver, new IntentFilter("SWITCH_CAMERA"));
    }

    /**
     * Creates and configures the builder only once. If a builder already exists, whether from here
     * or from enterPictureInPictureMode, its settings are left as they are.
     */
    public void ensureParamsBuilder() {
        if (this.paramsBuilder == null) {
            this.paramsBuilder = new PictureInPictureParams.Builder();

            // setSeamlessResizeEnabled exists only from API S, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                paramsBuilder.setSeamlessResizeEnabled(false);
            }

            // Width 2 to height 3, so the PiP window is taller than wide; for example, 200 px wide
            // gives 300 px tall.
            paramsBuilder.setAspectRatio(new Rational(2, 3));
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void disableAutoEnter(AppCompatActivity activity) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        LogService.debug("PictureInPictureManager", "disableAutoEnter android version: " + currentApiVersion);

        if (!isPipSupported(activity)) {
            LogService.debug("PictureInPictureManager", "disableAutoEnter: pip is disabled or not supported");
            return;
        }

        // setAutoEnterEnabled exists only from API S. Below it the method returns before touching
        // params or receivers, since enableAutoEnter never set auto-enter there.
        if(currentApiVersion < Build.VERSION_CODES.S) {
            return;
        }

        ensureParamsBuilder();

        this.paramsBuilder.setAutoEnterEnabled(false);
        activity.setPictureInPictureParams(this.paramsBuilder.build());

        registerActionReceivers(activity);
    }

    /**
     * Rebuilds the PiP buttons from the current microphone and camera states. Each toggle shows
     * the action that flips the current state, followed by a switch-camera button, so a list that
     * passes the guards always has three entries. For example, microphone on and camera off yields
     * CLOSE_MICROPHONE, OPEN_CAMERA, SWITCH_CAMERA.
     */
    @SuppressWarnings("SameParameterValue")
    public void buildRemoteActions(AppCompatActivity activity, Boolean isMicrophoneOpened, Boolean isCameraOn) {
        LogService.debug("PictureInPictureManager", "buildRemoteActions isMicrophoneOn: " + isMicrophoneOpened + " isCameraOn: " + isCameraOn);

        if (!isPipSupported(activity)) {
            return;
        }

        // Boxed Booleans let a caller pass an unknown state; if either is null, the existing
        // buttons stay as they are.
        if (isMicrophoneOpened == null || isCameraOn == null) {
            return;
        }

        ensureParamsBuilder();

        ArrayList<RemoteAction> actions = new ArrayList<>();

        if (isMicrophoneOpened) {
            // If the microphone is on, show a button to close it, and vice versa.
            // 如果麦克风已打开，显示按钮关闭它，反之亦然。
            final Icon icon = Icon.createWithResource(activity, R.drawable.microphone);
            final String title = "CLOSE_MICROPHONE";
            Intent intent = new Intent("CLOSE_MICROPHONE");
            // All PendingIntents use request code 0, but their Intents differ by action, so
            // Android keeps them as separate PendingIntents instead of reusing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            actions.add(new RemoteAction(icon, title, title, pendingIntent));
        } else {
            final Icon icon = Icon.createWithResource(activity, R.drawable.no_microphone);
            final String title = "OPEN_MICROPHONE";
            Intent intent = new Intent("OPEN_MICROPHONE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            actions.add(new RemoteAction(icon, title, title, pendingIntent));
        }

        if (isCameraOn) {
            // If the camera is on, show a button to close it
            final Icon icon = Icon.createWithResource(activity, R.drawable.camera);
            final String title = "CLOSE_CAMERA";
            Intent intent = new Intent("CLOSE_CAMERA");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            actions.add(new RemoteAction(icon, title, title, pendingIntent));
        } else {
            // If the camera is off, show a button to open it
            final Icon icon = Icon.createWithResource(activity, R.drawable.no_camera);
            final String title = "OPEN_CAMERA";
            Intent intent = new Intent("OPEN_CAMERA");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            actions.add(new RemoteAction(icon, title, title, pendingIntent));
        }

        // Always show a button to switch the camera in PiP view
        final Icon icon = Icon.createWithResource(activity, R.drawable.switch_camera);
        final String title = "SWITCH_CAMERA";
        Intent intent = new Intent("SWITCH_CAMERA");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        actions.add(new RemoteAction(icon, title, title, pendingIntent));

        // Ensure intents get captured by this receiver.
        // 确保意图被此接收器捕获
        registerActionReceivers(activity);

        // The new list replaces, rather than extends, the actions held by the shared builder.
        this.paramsBuilder.setActions(actions);
        activity.setPictureInPictureParams(this.paramsBuilder.build());
        LogService.debug("PictureInPictureManager", "buildRemoteActions done");
    }

    /**
     * Returns false at the first failing check: the SessionConfig.pipEnabled option, then the
     * device feature, then the per-app app-op. It is static, so support can be tested without the
     * singleton.
     */
    public static boolean isPipSupported(Activity activity) {
        if(!SessionConfig.pipEnabled) {
            LogService.warning("PictureInPictureManager", "Picture in picture is disabled from the SDK options");
            return false;
        }

        // With FEATURE_PICTURE_IN_PICTURE we check generic support.
        // 如果 FEATURE_PICTURE_IN_PICTURE 不存在则画中画不支持
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            LogService.warning("PictureInPictureManager", "Picture in picture is disabled on this device. (FEATURE_PICTURE_IN_PICTURE)");
            return false;
        }

        try {
            // Even if FEATURE_PICTURE_IN_PICTURE is available on the device, it can be disabled
            // 即使 FEATURE_PICTURE_IN_PICTURE 可用于设备上，也可能禁用了它
            AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing; any mode other than MODE_ALLOWED
            // counts as disabled.
            int mode = appOps.checkOpNoThrow("android:picture_in_picture", android.os.Process.myUid(), activity.getApplicationContext().getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                LogService.warning("PictureInPictureManager", "Picture in picture is disabled by user for this app. (AppOpsManager)");
                return false;
            }
        }
        catch(Exception err) {
            // Any failure while reading the app-op, such as a null AppOpsManager, is treated as
            // PiP being disabled.
            LogService.error("PictureInPictureManager", "isPipPermissionAllowed", err);
            LogService.warning("PictureInPictureManager", "Picture in picture is disabled by user for this app. (AppOpsManager)");
            return false;
        }

        LogService.debug("PictureInPictureManager", "Picture in picture is supported on this device");
        return true;
    }

    /**
     * Sets the plugin as listener only if none is set yet. The plugin is stored where an
     * PictureInPictureActionListener is expected.
     */
    public void setPhoneRtcPlugin(PhoneRTCPlugin phoneRTCPlugin) {
        // A listener that is already set, for example by enterPictureInPictureMode, is kept.
        if (this.listener != null) {
            return;
        }

        this.listener = phoneRTCPlugin;

    }
}
