/*
 * Runs an alarm-style alert while the service is started. Each start command stops any ringtone
 * and vibration left from an earlier start, then plays the device's default ringtone and begins a
 * repeating vibration; destroying the service stops both. The ringtone and vibrator are kept in
 * fields so that onDestroy and later start commands act on the same objects. playBeep is a
 * separate static helper that plays the default notification sound once and touches no service
 * state.
 */
package io.jalromex.manager.ringtone;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;

import io.jalromex.util.log.LogService;

public class ASTRingtoneManagerService extends Service {

    private static final String TAG = "ASTRingtoneManagerService";

    public Vibrator vibrator;
    public Ringtone ringtone;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients can't bind, so the service is driven only through start
        // commands.
        return null;
    }

    public static void playBeep(AppCompatActivity appCompatActivity) {
        LogService.debug(TAG, "playBeep");
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(appCompatActivity, ringtoneUri);
        r.play();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        LogService.debug(TAG, "onStartCommand");

        // Stops the previous alert first so repeated start commands don't stack a second vibration
        // or leave the old ringtone playing.
        if (vibrator != null) {
            cancelVibration();
        }
        if (ringtone != null) {
            stopRingtone();
        }
        playRingtone();
        startVibrate();

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so the
        // alert isn't restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        LogService.debug(TAG, "onDestroy");
        cancelVibration();
        stopRingtone();
    }

    private void cancelVibration() {
        LogService.debug(TAG, "cancelVibration");
        if (vibrator == null) {
            LogService.warning(TAG, "vibrator is null, reinitializing vibrator");
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        vibrator.cancel();
    }

    private void stopRingtone() {
        LogService.debug(TAG, "stopRingtone");
        if (ringtone == null) {
            LogService.error(TAG, "ringtone is null");
            return;
        }
        ringtone.stop();
    }

    private void playRingtone() {
        LogService.debug(TAG, "playRingtone");
        // The Ringtone is created once and reused; onStartCommand has already stopped it before it
        // plays again.
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setLooping(true);
        }
        ringtone.play();
    }

    private void startVibrate() {
        LogService.debug(TAG, "startVibrate");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // With repeat index 0 the waveform reads as alternating off and on durations, so the
        // device waits 1000 ms, vibrates 1000 ms, and loops from the start until cancel is called.
        long[] mVibratePattern = new long[]{1000, 1000, 1000, 1000};
        if (vibrator != null) {
            vibrator.vibrate(
                    VibrationEffect.createWaveform(mVibratePattern, 0),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
            );
        }
    }
}
