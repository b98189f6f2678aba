/*
 * Shows an incoming call as a full-screen window that keeps the screen on over the lock screen.
 * When launched with the ANSWER_CALL or REJECT_CALL action, it instead passes that choice straight
 * to the ASTIncomingCallHandler singleton and closes without inflating a layout. A close-screen
 * broadcast receiver is registered in onCreate and unregistered in onDestroy. The answer and
 * reject buttons call the same singleton, and callUnanswered is the state shared with onDestroy,
 * which rejects the call with BACKGROUND_REJECTED while it is still true.
 */
package io.jalromex.presentation.view.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.jalromex.core.CloseCallScreenReceiver;
import app.jalromex.core.ReceiverUtils;

import io.jalromex.ASTIncomingCallHandler;
import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.util.Objects;

public class IncomingCallActivity extends AppCompatActivity {
    // Cleared once the user answers or rejects; otherwise the call is rejected when the screen goes away
    public boolean callUnanswered = true;
    /**
     * Built with this activity; registered for the "closeCallScreen" action in onCreate and
     * unregistered in onDestroy.
     */
    public final CloseCallScreenReceiver closeReceiver = new CloseCallScreenReceiver(this);

    @Override
    public final void onCreate(Bundle bundle) {
        LogService.debug("IncomingCallActivity", "onCreate");
        super.onCreate(bundle);
        // Asks the system to lift the keyguard with no callback; skipped when the keyguard service
        // is not available.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService("keyguard");
        if (keyguardManager != null) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
        // Registered before the action branch so the paths that finish at once also have a
        // registration for onDestroy to undo.
        ReceiverUtils.registerReceiver(this, this.closeReceiver, new IntentFilter("closeCallScreen"));
        String action = getIntent().getAction();
        // Objects.equals tolerates a null action, which falls through to the call screen branch.
        if (Objects.equals(action, "ANSWER_CALL")) {
            LogService.debug("IncomingCallActivity", "onCreate: ANSWER_CALL");
            // Cleared before answering so the onDestroy that follows finishing does not also
            // reject the call.
            this.callUnanswered = false;
            ASTIncomingCallHandler.getInstance().answerCall();
            finishAffinity();
            return;
        } else if (Objects.equals(action, "REJECT_CALL")) {
            LogService.debug("IncomingCallActivity", "onCreate: REJECT_CALL");
            ASTIncomingCallHandler.getInstance().rejectCall("BUTTON_REJECTED");
            finishAffinity();
            return;
        } else {
            // Full screen, keep the screen on and show the call over the lock screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            LogService.debug("IncomingCallActivity", "goFullscreen");
            // Immersive sticky full screen with hidden navigation
            getWindow().getDecorView().setSystemUiVisibility(5894);
            setContentView(R.layout.activity_incoming_call);
            Intent intent = getIntent();
            String stringExtra = intent.getStringExtra("fromInfo");
            ((TextView) findViewById(R.id.text_header)).setText(stringExtra);
            ((TextView) findViewById(R.id.text_header_client)).setText(intent.getStringExtra("client"));
            // Zero is the default when no logo id was passed, and then the layout's own image
            // stays.
            int intExtra = intent.getIntExtra("externalLogoResourceId", 0);
            if (intExtra != 0) {
                ((ImageView) findViewById(R.id.imageView)).setImageResource(intExtra);
            }
            LogService.debug("IncomingCallActivity", "startAnimation");
            ImageView imageView = (ImageView) findViewById(R.id.answer_circle);
            // The answer circle grows to 1.3 times its size over 400 ms, and the reverse repeat
            // shrinks it back. One full pulse takes 800 ms and it repeats with no end.
            ObjectAnimator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(imageView, PropertyValuesHolder.ofFloat("scaleX", 1.3f), PropertyValuesHolder.ofFloat("scaleY", 1.3f));
            ofPropertyValuesHolder.setDuration(400L);
            ofPropertyValuesHolder.setRepeatMode(ValueAnimator.REVERSE);
            ofPropertyValuesHolder.setRepeatCount(ValueAnimator.INFINITE);
            ofPropertyValuesHolder.start();
            ImageView imageView2 = (ImageView) findViewById(R.id.decline_circle);
            ObjectAnimator ofPropertyValuesHolder2 = ObjectAnimator.ofPropertyValuesHolder(imageView2, PropertyValuesHolder.ofFloat("scaleX", 1.3f), PropertyValuesHolder.ofFloat("scaleY", 1.3f));
            ofPropertyValuesHolder2.setDuration(400L);
            ofPropertyValuesHolder2.setRepeatMode(ValueAnimator.REVERSE);
            ofPropertyValuesHolder2.setRepeatCount(ValueAnimator.INFINITE);
            ofPropertyValuesHolder2.start();
            return;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        LogService.info("IncomingCallActivity", "onResume");
        LogService.debug("IncomingCallActivity", "goFullscreen");
        // Reapplies the system UI flags set in onCreate each time the activity returns to the
        // foreground.
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public final void onPause() {
        LogService.info("IncomingCallActivity", "onPause");
        super.onPause();
    }

    @Override
    public final void onBackPressed() {
        // Does not call super, so the back key neither finishes the activity nor rejects the call.
        LogService.debug("IncomingCallActivity", "BACK BUTTON PRESSED");
    }

    @Override
    public final void onDestroy() {
        LogService.debug("IncomingCallActivity", "onDestroy");
        // An exit that never went through answerCall or onRejectCall, such as the activity being
        // closed from outside, rejects the call here with BACKGROUND_REJECTED.
        if (this.callUnanswered) {
            ASTIncomingCallHandler.getInstance().rejectCall("BACKGROUND_REJECTED");
        }
        // Unregistering failures are only logged so super.onDestroy still runs.
        try {
            ReceiverUtils.unregisterReceiver(this, this.closeReceiver);
        } catch (Exception e) {
            LogService.error("IncomingCallActivity", "onDestroy.unregisterReceiver error: ", e);
        }
        super.onDestroy();
    }

    public void onAnswerCall(View view) {
        LogService.debug("IncomingCallActivity", "onAnswerCall");
        // Cleared before answerCall so the later onDestroy does not reject the call it just
        // answered.
        this.callUnanswered = false;
        ASTIncomingCallHandler.getInstance().answerCall();
        // The Handler uses this thread's looper, the UI thread for a click, and finishAffinity
        // runs one second after answering rather than immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                IncomingCallActivity.this.finishAffinity();
            }
        }, 1000L);
    }

    public void onRejectCall(View view) {
        LogService.debug("IncomingCallActivity", "onRejectCall");
        try {
            // Cleared before rejectCall, so even if rejectCall throws, onDestroy does not send a
            // second rejection.
            this.callUnanswered = false;
            ASTIncomingCallHandler.getInstance().rejectCall("BUTTON_REJECTED");
        } catch (Exception e) {
            LogService.error("IncomingCallActivity", "onRejectCall error: ", e);
        }
        // Outside the try, so the screen closes whether or not the rejection succeeded.
        finishAffinity();
    }
}
