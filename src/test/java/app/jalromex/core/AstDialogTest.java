package app.jalromex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.jalromex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AstDialogTest {

    /** Counts the button actions the dialog hands on. */
    static final class Recorder implements ActivityCallback {
        int positive;
        int negative;

        @Override
        public void onPositiveClick() {
            positive++;
        }

        @Override
        public void onNegativeClick() {
            negative++;
        }
    }

    private AstDialog show(ActivityCallback callback, int descriptionResId) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class)
                .create().start().resume().get();
        ViewPanel panel = new ViewPanel(activity);
        panel.titleResId = R.string.jalromex_confirmation;
        panel.descriptionResId = descriptionResId;
        panel.positiveButtonResId = R.string.jalromex_ok;
        panel.negativeButtonResId = R.string.jalromex_cancel;
        panel.listener = callback;
        AstDialog dialog = new AstDialog(activity, panel);
        dialog.show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void positiveButtonRunsThePositiveActionAndCloses() {
        Recorder recorder = new Recorder();
        AstDialog dialog = show(recorder, R.string.jalromex_confirmation_end_meeting);

        dialog.findViewById(R.id.positive_button).performClick();

        assertEquals(1, recorder.positive);
        assertEquals(0, recorder.negative);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeButtonRunsTheNegativeActionAndCloses() {
        Recorder recorder = new Recorder();
        AstDialog dialog = show(recorder, R.string.jalromex_confirmation_end_meeting);

        dialog.findViewById(R.id.negative_button).performClick();

        assertEquals(0, recorder.positive);
        assertEquals(1, recorder.negative);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelWithoutNegativeActionOnlyCloses() {
        int[] positive = {0};
        AstDialog dialog = show(() -> positive[0]++, R.string.jalromex_confirmation_end_meeting);

        dialog.findViewById(R.id.negative_button).performClick();

        assertEquals(0, positive[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsTheGivenTextsAndIgnoresBackPress() {
        Recorder recorder = new Recorder();
        AstDialog dialog = show(recorder, R.string.jalromex_confirmation_end_meeting);
        String title = dialog.getContext().getString(R.string.jalromex_confirmation);
        String ok = dialog.getContext().getString(R.string.jalromex_ok);

        assertEquals(title, ((TextView) dialog.findViewById(R.id.ast_dialog_title)).getText().toString());
        assertEquals(ok, ((TextView) dialog.findViewById(R.id.positive_button)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description).getVisibility());

        dialog.onBackPressed();

        assertTrue(dialog.isShowing());
        assertEquals(0, recorder.positive + recorder.negative);
    }

    @Test
    public void zeroDescriptionHidesTheDescription() {
        AstDialog dialog = show(new Recorder(), 0);

        assertEquals(View.GONE, dialog.findViewById(R.id.description).getVisibility());
    }
}
