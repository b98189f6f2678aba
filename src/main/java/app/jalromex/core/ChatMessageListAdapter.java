/*
 * Renders chat messages as list rows, using one layout for sender type 1 and another for every
 * other type. The looked-up views are cached in a ChatMessageViewHolder kept as the row tag. Each
 * bind hides every optional subview, then shows either a file entry or the text with tappable
 * links. A file entry has an icon, name, extension, progress and an open or download action. The
 * sender name and timestamp are filled in last, and constructor flags hide them per side. File
 * taps go to clickListener with the row position, and download progress reaches updateProgress
 * through message.downloadListener.
 */
package app.jalromex.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.textclassifier.TextClassifier;
import android.view.textclassifier.TextLinks;
import android.widget.ArrayAdapter;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTTextView;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ChatMessageListAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * Holds View visibility values per field and side; applyVisibilityFlags only ever sets them to
     * GONE.
     */
    public final ChatItemVisibility visibility = new ChatItemVisibility();
    /**
     * May be null; both tap handlers check it before calling.
     */
    public ViewClickListener clickListener;

    public ChatMessageListAdapter(Context context, List<ChatMessage> messageList,
            ArrayList<String> chatItemVisibility) {
        // The built-in layout only satisfies the superclass; getView inflates its own rows and
        // uses it only for null items.
        super(context, android.R.layout.simple_list_item_1, messageList);
        applyVisibilityFlags(chatItemVisibility);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = null;
        int viewType = -1;
        int senderType = 0;
        ChatMessageViewHolder viewHolder = null;

        final ChatMessage message = getItem(position);
        // A null item gets an untagged placeholder row, which a later bind will not reuse because
        // its tag is null.
        if (message == null) {
            return LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final String messageType = message.messageType;
        // Only 1 and 2 are checked when recycling; any other value gets the other-sender layout
        // from inflateRow but keeps a recycled row of either kind.
        senderType = ChatManager.getInstance().senderTypeOf(message);
        final String messageText = message.message;

        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new ChatMessageViewHolder();
            row = inflateRow(senderType, parent, viewHolder);
            viewHolder.bindViews(viewHolder, senderType, row);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ChatMessageViewHolder) convertView.getTag();
            row = convertView;
            // viewType holds the id of the row's container view; a null value becomes -1, which
            // forces re-inflation for sender types 1 and 2.
            viewType = viewHolder.viewType == null ? -1 : viewHolder.viewType;
            // Re-inflate when the recycled row was inflated for the other sender type
            if ((senderType == 1 && viewType != R.id.chat_me_container) ||
                    (senderType == 2 && viewType != R.id.chat_other_container)) {
                viewHolder = new ChatMessageViewHolder();
                row = inflateRow(senderType, parent, viewHolder);
                viewHolder.bindViews(viewHolder, senderType, row);
                row.setTag(viewHolder);
            }
        }
        final ChatMessageViewHolder holder = viewHolder;

        viewHolder.firstName.setVisibility(senderType == 1
                ? ChatItemVisibility.toVisibility(visibility.firstNameMe) :
            ChatItemVisibility.toVisibility(visibility.firstNameOther));
        viewHolder.lastName.setVisibility(senderType == 1?
                ChatItemVisibility.toVisibility(visibility.lastNameMe) :
            ChatItemVisibility.toVisibility(visibility.lastNameOther));
        viewHolder.timestamp.setVisibility(senderType == 1
                ? ChatItemVisibility.toVisibility(visibility.timestampMe) :
            ChatItemVisibility.toVisibility(visibility.timestampOther));

        // A recycled row keeps the visibility left by the message it showed before, so every
        // optional view is hidden here and only what this message needs is shown again.
        viewHolder.mediaLayout.setVisibility(View.GONE);
        viewHolder.fileIconLayout.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.fileActionButton.setVisibility(View.GONE);
        viewHolder.fileNameText.setVisibility(View.GONE);
        viewHolder.progressText.setVisibility(View.GONE);
        viewHolder.fileExtensionText.setVisibility(View.GONE);
        viewHolder.messageText.setVisibility(View.GONE);

        if ("file".equals(messageType)) {
            final int pos = position;
            String name;
            // The display name falls back from fileName to blobName and then to the literal
            // "File".
            if (StringUtils.isNotBlank(message.binaryFile.fileName)) {
                name = message.binaryFile.fileName;
            } else if(StringUtils.isNotBlank(message.binaryFile.blobName)) {
                name = message.binaryFile.blobName;
            } else {
                name = "File";
            }
            // INVISIBLE keeps the button's space in the layout until one of the branches below
            // makes it visible.
            viewHolder.fileActionButton.setVisibility(View.INVISIBLE);
            viewHolder.fileNameText.setVisibility(View.VISIBLE);
            viewHolder.fileNameText.setText(name);
            viewHolder.fileIconLayout.setVisibility(View.VISIBLE);

            int type = message.binaryFile.fileType;
            // A fileType of 0 is looked up as 65 when deriving an extension name.
            if (type == 0 || type == 65)
                type = 65;
            String extension;
            try{
                // Any exception from extension parsing leaves an empty extension. That then falls
                // back to the lower-cased name for the file type, for example the name for 65 when
                // fileType is 0.
                extension = FileUtil.getExtension(name);
            }catch (Exception exception){
                LogService.error("ChatMessageListAdapter", "Error while getting file extension", exception);
                extension = "";
            }
            if(StringUtils.isNullOrEmpty(extension)){
                extension = FileTypeNames.getFileExtensionName(type).toLowerCase();
            }
            // Compares the stored fileType, not the remapped type; type 1 gets the image icon and
            // no extension label.
            if (1 == message.binaryFile.fileType) {
                viewHolder.fileIcon.setImageResource(R.drawable.ic_image);
            } else {
                viewHolder.fileIcon.setImageResource(R.drawable.ic_file);
                viewHolder.fileExtensionText.setText(extension);
                viewHolder.fileExtensionText.setVisibility(View.VISIBLE);
            }
            viewHolder.fileIcon.setVisibility(View.VISIBLE);

            // A non-null downloadHandle marks a download in progress. Each bind replaces the
            // message's listener with one bound to this holder, so progress updates reach the row
            // currently showing the message.
            if (message.downloadHandle != null) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.progressText.setVisibility(View.VISIBLE);
                message.downloadListener = () -> updateProgress(message, holder);
            } else {
                String filename = message.binaryFile.blobName;
                // A file counts as downloaded only if a non-empty file named by blobName exists in
                // the app's internal files directory.
                File file = StringUtils.isNullOrEmpty(filename) ? null : new File(getContext().getFilesDir(), filename);
                if (file != null && file.exists() && file.length() > 0) {
                    // toggle button and preview image
                    final View.OnClickListener listener = v -> {
                        if (clickListener != null) {
                            clickListener.onViewClick(v, pos);
                        }
                    };

                    viewHolder.fileActionButton.setOnClickListener(listener);
                    viewHolder.previewImage.setOnClickListener(listener);
                    // Posting queues the label change on the UI thread's message queue, to run
                    // after the current bind.
                    viewHolder.fileActionButton.post(() -> showOpenLabel(holder));

                    viewHolder.fileActionButton.setVisibility(View.VISIBLE);
                    viewHolder.fileActionButton.setEnabled(true);
                    // Decoding is posted too and still runs on the UI thread; on any failure the
                    // media area is hidden.
                    viewHolder.previewImage.post(() -> {
                        try {
                            String path = file.getPath();
                            Bitmap bitmap = FileUtil.loadOrientedBitmap(path);
                            holder.previewImage.setImageBitmap(bitmap);
                        } catch (Exception ex) {
                            LogService.error("ChatMessageListAdapter", "Error while previewing image", ex);

                            holder.mediaLayout.setVisibility(View.GONE);
                        }
                    });

                    // The preview area is shown only for fileType 1.
                    if (1 == message.binaryFile.fileType) {
                        viewHolder.mediaLayout.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.mediaLayout.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.mediaLayout.setVisibility(View.GONE);
                    viewHolder.fileActionButton.post(() -> showDownloadLabel(holder));
                    viewHolder.fileActionButton.setVisibility(View.VISIBLE);
                    viewHolder.fileActionButton.setEnabled(true);
                    // The button disables itself on tap, so repeated taps are ignored until a
                    // later bind enables it again.
                    viewHolder.fileActionButton.setOnClickListener(v -> {
                        holder.fileActionButton.setEnabled(false);
                        if (clickListener != null) {
                            clickListener.onViewClick(v, position);
                        }
                    });
                }
            }
        } else {
            viewHolder.messageText.setVisibility(View.VISIBLE);
            viewHolder.messageText.setText(messageText);
            // linkifyText later replaces this plain text with a copy carrying link spans.
            linkifyText(getContext(), viewHolder.messageText, messageText);
        }

        // When neither first nor last name is set, the full name is split on single spaces. The
        // last token becomes the last name, and the rest, rejoined with spaces, becomes the first
        // name. For example "Ana Maria Lopez" gives "Ana Maria" and "Lopez", and "Ana" gives an
        // empty first name and "Ana" as the last name.
        if (TextUtils.isEmpty(message.fromUserFirstName) && TextUtils.isEmpty(message.fromUserLastName)) {
            if (!TextUtils.isEmpty(message.fromUserFullName)) {
                // Having spaces, let's try to separate the lastname
                ArrayList<String> nameList = new ArrayList(Arrays.asList(message.fromUserFullName.split(" ")));
                // split drops trailing empty strings, so a full name made only of spaces, such as
                // " ", yields an empty list and lands here.
                if (nameList.isEmpty()) {
                    // Looks wrong but let's go
                    viewHolder.firstName.setAstText(R.string.jalromex_participant);
                    viewHolder.lastName.setText("");
                } else {
                    String lastname = nameList.remove(nameList.size() - 1);
                    String firstname = String.join(" ", nameList);
                    viewHolder.firstName.setText(firstname);
                    viewHolder.lastName.setText(lastname);
                }
            } else {
                // Looks wrong but let's go
                viewHolder.firstName.setAstText(R.string.jalromex_participant);
                viewHolder.lastName.setText("");
            }
        } else {
            viewHolder.firstName.setText(message.fromUserFirstName);
            viewHolder.lastName.setText(message.fromUserLastName);
        }
        viewHolder.timestamp.setText(message.messageDateString);
        return row;
    }

    /**
     * Progress is 100 when nothing remains; otherwise it is read times 100 divided by read plus
     * remaining, truncated, and a negative remaining value gives 0. For example 30 read and 90
     * remaining gives 3000 / 120 = 25.
     */
    public void updateProgress(ChatMessage message, ChatMessageViewHolder viewHolder) {
        int progress = 0;
        if (message.downloadHandle != null) {
            if (message.downloadHandle.percentRemaining == 0) {
                progress = 100;
            } else if (message.downloadHandle.percentRemaining >= 0) {
                progress = (message.downloadHandle.percentRead * 100) /
                        (message.downloadHandle.percentRead + message.downloadHandle.percentRemaining);
            }
        }
        final int value = progress;

        // Both updates are posted so they run on the UI thread whatever thread the download
        // listener calls from; notifyDataSetChanged then rebinds the visible rows.
        viewHolder.progressBar.post(()-> {
           // An indeterminate bar ignores setProgress, so it is switched to determinate first.
           if (viewHolder.progressBar.isIndeterminate()) {
               viewHolder.progressBar.setIndeterminate(false);
           }
           viewHolder.progressBar.setProgress(value);
           notifyDataSetChanged();
        });

        viewHolder.progressText.post(() -> {
            showProgressText(viewHolder, value);
        });
    }

    public void showProgressText(ChatMessageViewHolder viewHolder, int value) {
        // The text comes from LocaleManager's localized resources, formatted with the percentage
        // value.
        viewHolder.progressText.setText(LocaleManager.getInstance().getLocalizedResources(getContext())
                .getString(R.string.jalromex_percentage, value));
    }

    public void showDownloadLabel(ChatMessageViewHolder viewHolder) {
        String label = LocaleManager.getInstance().getLocalizedResources(getContext()).getString(R.string.jalromex_download);
        SpannableString spanString = new SpannableString(label);
        // The underline span covers the whole label.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        viewHolder.fileActionButton.setText(spanString);
    }

    public void showOpenLabel(ChatMessageViewHolder viewHolder) {
        String label = LocaleManager.getInstance().getLocalizedResources(getContext()).getString(R.string.jalromex_open);
        SpannableString spanString = new SpannableString(label);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        viewHolder.fileActionButton.setText(spanString);
    }

    /**
     * Records the container's id as viewType, which getView compares on recycling to decide
     * whether the row fits the sender type.
     */
    public View inflateRow(int senderType, ViewGroup parent, ChatMessageViewHolder viewHolder) {
        View row;
        if (senderType == 1) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.component_chat_me, parent, false);
            viewHolder.viewType = row.findViewById(R.id.chat_me_container).getId();
        } else {
            row = LayoutInflater.from(getContext()).inflate(R.layout.component_chat_other, parent, false);
            viewHolder.viewType = row.findViewById(R.id.chat_other_container).getId();
        }
        return row;
    }

    /**
     * context must be an Activity, because both paths cast it to post the final setText. On
     * Android P and above, links come from the view's TextClassifier on a new background thread,
     * since generateLinks is meant to run off the main thread. Older versions use Linkify and swap
     * each URLSpan for a UrlClickSpan.
     */
    public void linkifyText(Context context, final ASTTextView textView, final String messageText) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        final SpannableString spannable = new SpannableString(messageText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Thread thread = new Thread(() -> {
                TextClassifier classifier = textView.getTextClassifier();
                // generateLinks runs synchronously on this worker thread, and each link found gets
                // a ChatTextLinkSpan over its range.
                TextLinks textLinks = classifier.generateLinks(
                    new TextLinks.Request.Builder(messageText).build());
                for (TextLinks.TextLink link : textLinks.getLinks()) {
                    int start = link.getStart();
                    int end = link.getEnd();
                    spannable.setSpan(new ChatTextLinkSpan(this, context, spannable, start, end), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((Activity) context).runOnUiThread(() -> {
                    // The row may have been recycled for another message while classification ran,
                    // so the linked text is applied only if the view still shows this message's
                    // text.
                    if (messageText.contentEquals(textView.getText())) {
                        textView.setText(new SpannableString(spannable));
                    }
                });
            });
            thread.start();
        } else {
            Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES |
                    Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            // Collects the URLSpans that Linkify just added, so each one can be swapped for a
            // UrlClickSpan with the same range and flags.
            URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            // setText is posted once per link, each time with a copy of the spannable as updated
            // so far; with no links, the plain text set in getView stays.
            for (URLSpan uLSpan : spans) {
                int spanStart = spannable.getSpanStart(uLSpan); //your URLSpan characters start index
                int spanEnd = spannable.getSpanEnd(uLSpan); //your URLSpan characters stop index
                int spanFlag = spannable.getSpanFlags(uLSpan); //your previous flags
                // The old span is removed so only the UrlClickSpan covers that range.
                spannable.removeSpan(uLSpan);
                //set your custom span to replace URLSpan
                spannable.setSpan(new UrlClickSpan(this, context, uLSpan), spanStart, spanEnd, spanFlag);
                ((Activity) context).runOnUiThread(() -> textView.setText(new SpannableString(spannable)));
            }
        }
    }

    /**
     * Each known key hides one field; unknown keys are ignored, and an empty list leaves every
     * field as it was. notifyDataSetChanged rebinds rows so the flags take effect.
     */
    public void applyVisibilityFlags(ArrayList<String> chatItemVisibility) {
        if (!chatItemVisibility.isEmpty()) {
            for (String flag : chatItemVisibility) {
                switch (flag) {
                    case "chat_first_name_me":
                        visibility.firstNameMe = View.GONE;
                        break;
                    case "chat_last_name_me":
                        visibility.lastNameMe = View.GONE;
                        break;
                    case "chat_first_name_other":
                        visibility.firstNameOther = View.GONE;
                        break;
                    case "chat_last_name_other":
                        visibility.lastNameOther = View.GONE;
                        break;
                    case "chat_timestamp_me":
                        visibility.timestampMe = View.GONE;
                        break;
                    case "chat_timestamp_other":
                        visibility.timestampOther = View.GONE;
                        break;
                }
            }
        }
        notifyDataSetChanged();
    }
}
