/*
 * Builds themed AlertDialogs from a MessageDraft and turns button presses and cancels into integer
 * codes for a DialogClickListener. The show methods store a builder in the static currentBuilder.
 * showBuilderDialog then shows that builder on the UI thread and keeps the result in
 * currentDialog, which resizeButtons and dismissDialog act on. Text dialogs report 1, 2 and 3 for
 * the positive, negative and neutral buttons and 0 on cancel. Choice dialogs report the checked
 * item index on confirm, and -2, -3 and -1 for the other buttons and cancel.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.text.HtmlCompat;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

public abstract class AlertDialogUtil {

    /**
     * Dialog last shown through showBuilderDialog or created in showCustomDialog; it is null
     * before the first one and after dismissDialog, and a newer dialog replaces the reference to
     * an older one.
     */
    public static AlertDialog currentDialog;
    /**
     * Builder most recently prepared by showTextDialog, showCustomDialog or showChoiceDialog;
     * showBuilderDialog shows whatever this holds when its UI-thread action runs.
     */
    public static AlertDialog.Builder currentBuilder;

    /**
     * The positive button is always added with message.subtitle as its label, while the negative
     * and neutral buttons appear only when caption or footer is non-null.
     */
    public static void addButtons(AlertDialog.Builder builder, final MessageDraft message, final DialogClickListener listener) {

        builder.setPositiveButton(
                message.subtitle,
                (dialog, id) -> listener.onDialogClick(dialog, 1));
        if (message.caption != null) {
            builder.setNegativeButton(
                    message.caption,
                    (dialog, id) -> listener.onDialogClick(dialog, 2));
        }
        if (message.footer != null) {
            builder.setNeutralButton(
                    message.footer,
                    (dialog, id) -> listener.onDialogClick(dialog, 3));
        }

        // When visible is false, back presses and outside touches do not cancel the dialog, so
        // code 0 is not reported that way.
        builder.setCancelable(message.visible);

        // Dismisses before reporting 0; the null check only guards the dismiss, and the listener
        // is still called.
        builder.setOnCancelListener(dialogInterface -> {
            if (dialogInterface != null) {
                dialogInterface.dismiss();
            }
            listener.onDialogClick(dialogInterface, 0);
        });
    }


    /**
     * Adds nothing at all when options is null or empty, leaving the builder without buttons or a
     * cancel listener.
     */
    public static void addChoiceButtons(AlertDialog.Builder builder, final MessageDraft message, final DialogClickListener listener) {
        if (message.options != null && message.options.length > 0) {
            builder.setPositiveButton(
                message.subtitle,
                (dialog, id) ->
                {
                    // The cast is needed because DialogInterface has no getListView; the index
                    // read is whichever row is checked, starting from message.state as set by
                    // showChoiceDialog.
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    int position = alertDialog.getListView().getCheckedItemPosition();
                    listener.onDialogClick(dialog, position);
                });
            if (message.caption != null) {
                builder.setNegativeButton(
                    message.caption,
                    (dialog, id) -> listener.onDialogClick(dialog, -2));
            }
            if (message.footer != null) {
                builder.setNeutralButton(
                    message.footer,
                    (dialog, id) -> listener.onDialogClick(dialog, -3));
            }
            builder.setCancelable(message.visible);
            builder.setOnCancelListener((dialog) -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
                listener.onDialogClick(dialog, -1);
            });
        }
    }

    /**
     * Works on currentDialog, so a dialog must have been created before this is called; the
     * neutral button is left unchanged.
     */
    public static void resizeButtons(){
        AppCompatButton positiveButton  = (AppCompatButton) currentDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        AppCompatButton negativeButton = (AppCompatButton) currentDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Both sizes come from dimension resources already converted to pixels.
        int height = currentDialog.getContext().getResources().getDimensionPixelSize(R.dimen.alertdialog_button_height);
        int width = currentDialog.getContext().getResources().getDimensionPixelSize(R.dimen.alertdialog_button_width);
        // setHeight and setWidth fix each button's own size, so these wrap-content params wrap
        // that fixed size; one params object, with a 25-pixel bottom margin in raw pixels, is
        // shared by both buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 25);

        if (positiveButton != null) {
            positiveButton.setHeight(height);
            positiveButton.setWidth(width);
            positiveButton.setLayoutParams(params);
        }

        if (negativeButton != null) {
            negativeButton.setHeight(height);
            negativeButton.setWidth(width);
            negativeButton.setLayoutParams(params);
        }
    }

    /**
     * Body text comes from message.firstName, parsed as HTML and shown in a scrolling TextView.
     * When message.enabled is false the builder is only stored in currentBuilder, and a later
     * showBuilderDialog call can show it.
     */
    public static void showTextDialog(MessageDraft message, Context context, DialogClickListener listener) {
        AlertDialog.Builder builder = currentBuilder = new AlertDialog.Builder(context, R.style.customAlertDialogTheme);
        if (message.title != null) {
            builder.setTitle(message.title);
        }
        if (message.titleView != null) {
            // Set after setTitle, so when both are present the custom view is what the dialog uses
            // as its title.
            builder.setCustomTitle(message.titleView);
        }

        // Use setView if you use custom layout for dialog content since setMessage takes precedence over setView
        String messageFromAction = message.firstName;

        // Views are built from the builder's themed context so they pick up
        // customAlertDialogTheme.
        TextView textView = new TextView(builder.getContext());
        ScrollView scrollView = new ScrollView(builder.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(layoutParams);
        textView.setLayoutParams(layoutParams);
        // Padding values are raw pixels, not density-independent units.
        textView.setPadding(75 , 50, 75, 20);
        textView.setGravity(Gravity.START);

        Spanned result = HtmlCompat.fromHtml(messageFromAction, HtmlCompat.FROM_HTML_MODE_LEGACY);
        // Anchor spans from the HTML are collected before linkification because Linkify.addLinks
        // with a non-zero mask removes existing URLSpans; the loop below puts them back at their
        // original ranges. For example, a link whose visible text is "here" is not a web URL, so
        // only the loop keeps it tappable.
        URLSpan[] spans = result.getSpans(0, result.length(), URLSpan.class);
        SpannableString spannableString = new SpannableString(result);
        Linkify.addLinks(spannableString,Linkify.WEB_URLS); // enables url tap
        for (URLSpan span: spans) {
            spannableString.setSpan(span, result.getSpanStart(span), result.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
        // Without LinkMovementMethod the link spans render but taps on them do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        scrollView.addView(textView);
        if (scrollView.getParent() != null) {
            ((ViewGroup) scrollView.getParent()).removeView(scrollView);
        }
        builder.setView(scrollView);
        // currentBuilder is the same object as builder here.
        addButtons(currentBuilder, message, listener);
        if (message.enabled) {
            showBuilderDialog(context);
        }
    }

    /**
     * Buttons get null listeners at build time and their real click handlers in the
     * OnShowListener. Setting a click listener on a button view replaces the dialog's default
     * handler, which dismisses on every press. This lets the positive button stay open while no
     * list item is checked. The close icon in the inflated layout reports -1. This method sets
     * currentDialog directly instead of going through showBuilderDialog.
     */
    public static void showCustomDialog(MessageDraft message, AppCompatActivity activity, DialogClickListener listener) {

        View dialogLayout = View.inflate(activity, R.layout.dialog_custom_layout, null);

        TextView title_text = dialogLayout.findViewById(R.id.title_text);
        TextView error_text = dialogLayout.findViewById(R.id.error_text);

        title_text.setText(message.title);
        error_text.setText(message.value);

        currentBuilder = new AlertDialog.Builder(activity, R.style.customAlertDialogTheme);

        if (message.title != null) {
            currentBuilder.setCustomTitle(dialogLayout);
        }


        // message.state is the initially checked row, with -1 meaning none; the click callback
        // only logs, and the selection is read from the list view when the positive button is
        // pressed.
        if (message.options != null && message.options.length > 0) {
            currentBuilder.setSingleChoiceItems(
                    message.options, message.state, (dialog, which) -> {
                        LogService.debug("AlertDialogUtil", "createRadioSelectionPopup clicked index: " + which);
                    });
        }
        currentBuilder.setCancelable(message.visible);

        currentBuilder.setPositiveButton(
                message.subtitle, null);
        if (message.caption != null) {
            currentBuilder.setNegativeButton(
                    message.caption, null);
        }
        if (message.footer != null) {
            currentBuilder.setNeutralButton(
                    message.footer, null);
        }

        // create rather than show, so the OnShowListener is attached before the dialog appears.
        AlertDialog dialog = currentBuilder.create();
        currentDialog = dialog;
        // The close icon reports -1 and dismisses the dialog.
        Button close_button = dialogLayout.findViewById(R.id.close_icon_button);
        close_button.setOnClickListener(v -> {
            listener.onDialogClick(dialog, -1);

            dialog.dismiss();
        });

        // AlertDialog buttons exist only once the dialog is shown, so their handlers are attached
        // here.
        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

            positiveButton.setOnClickListener(view1 -> {
                ListView listView = dialog.getListView();
                // With no single-choice list (options null or empty) there is no list view, and
                // the result is treated like an unchecked list.
                int checkedItem = listView != null ? listView.getCheckedItemPosition() : ListView.INVALID_POSITION;

                // With nothing checked, the error text is shown and the window background changed;
                // the dialog stays open and the listener is not called.
                if (checkedItem == ListView.INVALID_POSITION) {
                    dialogLayout.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.deprecated_dialog_bg_xml);
                }else{
                    checkedItem = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                    listener.onDialogClick(dialogInterface, checkedItem);
                    // The listener runs before dismiss here, whereas the negative and neutral
                    // handlers dismiss first.
                    dialog.dismiss();
                }
            });

            negativeButton.setOnClickListener(view1 -> {
                dialog.dismiss();
                listener.onDialogClick(dialogInterface, -2);
            });

            neutralButton.setOnClickListener(view1 -> {
                dialog.dismiss();
                listener.onDialogClick(dialogInterface, -3);
            });
        });

        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).runOnUiThread(() -> dialog.show());
        }
    }

    /**
     * runOnUiThread runs the action at once when already on the UI thread, so only then is the
     * returned value the new dialog. From another thread it returns whatever currentDialog held
     * before. For a context that is not an AppCompatActivity, nothing is shown.
     */
    public static AlertDialog showBuilderDialog(final Context context) {
        // Provide a dialog to allow a user select her choice.

        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(() -> {
                currentDialog = currentBuilder.show();
            });
        }
        return currentDialog;
    }

    public static void dismissDialog(){
        // Clearing the field makes a second call do nothing.
        if(currentDialog != null){
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * When options is empty no list is set and addChoiceButtons adds no buttons, yet the dialog is
     * still shown if message.enabled is true.
     */
    public static void showChoiceDialog(MessageDraft message, AppCompatActivity activity, DialogClickListener listener) {
        AlertDialog.Builder builder = currentBuilder = new AlertDialog.Builder(activity, R.style.customAlertDialogTheme);
        if (message.title != null) {
            builder.setTitle(message.title);
        }
        if (message.options != null && message.options.length > 0) {
            currentBuilder.setSingleChoiceItems(
                message.options, message.state, (dialog, which) -> {
                    LogService.debug("AlertDialogUtil", "createRadioSelectionPopup clicked index: " + which);
                });
        }
        addChoiceButtons(currentBuilder, message, listener);

        if (message.enabled) {
            showBuilderDialog(activity);
        }
    }
}
