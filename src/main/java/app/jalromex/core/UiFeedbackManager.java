package app.jalromex.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import io.jalromex.enums.Language;
import io.jalromex.util.log.LogService;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * Shows a Snackbar when Material is on the classpath and a Toast otherwise. In picture-in-picture
 * mode the message is only logged, never shown.
 */
public abstract class UiFeedbackManager {
    public static final ArrayList<Snackbar> activeSnackbars = new ArrayList<>();
    /**
     * Resolved once, at class load, through reflection.
     */
    public static final boolean snackbarAvailable = isClassAvailable("com.google.android.material.snackbar.Snackbar");

    public static void showMessage(Activity activity, int messageId, int headerId, int footerId) {

        if(activity.isInPictureInPictureMode()) {
            LogService.debug("UIFeedbackManager", "activity is in pip mode, user couldn't see message: " + activity.getString(messageId));
        } else if(snackbarAvailable) {
            // Uses LocaleManager's resources, so the app-selected language applies rather than the
            // device locale.
            String localizedMessage = LocaleManager.getInstance().getLocalizedResources(activity).getString(messageId);
            showSnackbar(activity, localizedMessage, headerId, footerId);
        } else {
            String localizedMessage = LocaleManager.getInstance().getLocalizedResources(activity).getString(messageId);
            Toast.makeText(activity, localizedMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showText(Activity activity, String message, int headerId, int footerId) {
        if(activity.isInPictureInPictureMode()) {
            EventLogger.log("activity is in pip mode, user couldn't see message: ", message, "UIFeedbackManager");
        } else if(snackbarAvailable) {
            showSnackbar(activity, message, headerId, footerId);
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showSnackbar(Activity activity, String localizedMessage, int headerId, int footerId) {
        // Remove Snackbars from other activities (if any)
        activeSnackbars.removeIf((Predicate<Snackbar>) snackbar -> isSnackbarForOtherActivity(activity, snackbar));


        Snackbar snackbar = Snackbar.make(
                activity.findViewById(android.R.id.content),
                localizedMessage,
                Snackbar.LENGTH_SHORT
        );
        snackbar.setTextMaxLines(3);

        if (headerId != 0) {
            snackbar.setAnchorView(headerId);
        }

        View snackbarView = snackbar.getView();

        Language language = SessionConfig.language;
        // Direction follows SessionConfig.language, not the device locale.
        snackbarView.setLayoutDirection(language.layoutDirection());
        snackbarView.setTextDirection(language.textDirection());
        snackbarView.setOnClickListener(v -> snackbar.dismiss());
        snackbar.addCallback(new SnackbarDismissCallback(activity, headerId, footerId));
        activeSnackbars.add(snackbar);

        // Only a snackbar that is alone in the list is shown here. Later ones added while earlier
        // entries remain are only queued.
        if (activeSnackbars.size() == 1 && !activeSnackbars.isEmpty()) {
            Snackbar firstSnackbar = activeSnackbars.get(0);
            int orientation = activity.getResources().getConfiguration().orientation;
            // In landscape the footer anchor wins when given; otherwise the header is used.
            if (orientation != Configuration.ORIENTATION_PORTRAIT && footerId != 0) {
                firstSnackbar.setAnchorView(footerId);
            } else if (headerId != 0) {
                firstSnackbar.setAnchorView(headerId);
            }
            firstSnackbar.show();
        }
    }

    // Utility method to check if a class is available
    private static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Helper function to check if a Snackbar is for another activity
    public static boolean isSnackbarForOtherActivity(Activity currentActivity, Snackbar snackbar) {
        Context context = snackbar.getView().getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return !context.equals(currentActivity);
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return true; // Assume it belongs to another activity if the context is not an Activity
    }
}
