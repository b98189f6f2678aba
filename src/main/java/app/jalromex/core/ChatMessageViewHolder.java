/*
 * Holds the child views of one chat message row and fills them from an inflated row view.
 * bindViews uses the view type to choose the sender-specific name and timestamp views. The message
 * body, progress, file and media views use the same IDs for either sender.
 */
package app.jalromex.core;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import io.jalromex.R;
import io.jalromex.presentation.view.widget.ASTTextView;

public final class ChatMessageViewHolder {
    public ASTTextView firstName;
    public ASTTextView lastName;
    public ASTTextView timestamp;
    public ASTTextView messageText;
    public FrameLayout mediaLayout;
    public ProgressBar progressBar;

    public ASTTextView fileActionButton;
    public ASTTextView fileNameText;
    public ImageView fileIcon;
    public ASTTextView progressText;
    public ImageView previewImage;
    public ASTTextView fileExtensionText;
    public FrameLayout fileIconLayout;
    /**
     * Boxed, so it can be null; bindViews never sets it, and it stays as the caller left it.
     */
    public Integer viewType;

    /**
     * Every assigned field is overwritten on each call, so rebinding a holder to another row
     * replaces all its references. findViewById returns null for an ID the given layout lacks, so
     * such fields end up null.
     */
    public static void bindViews(ChatMessageViewHolder holder, int viewType, View view) {
        // view type 1 is a message sent by the local user
        if (AudioDeviceMapper.matches(viewType, 1)) {
            holder.firstName = view.findViewById(R.id.chat_first_name_me);
            holder.lastName = view.findViewById(R.id.chat_last_name_me);
            holder.timestamp = view.findViewById(R.id.chat_timestamp_me);
        }
        else {
            holder.firstName = view.findViewById(R.id.chat_first_name_other);
            holder.lastName = view.findViewById(R.id.chat_last_name_other);
            holder.timestamp = view.findViewById(R.id.chat_timestamp_other);
        }
        // From here on the IDs are shared, so both the local and the other layout must define them
        // to be bound.
        holder.messageText = view.findViewById(R.id.chat_message);
        holder.progressBar = view.findViewById(R.id.progress_bar_chat);

        holder.fileActionButton = view.findViewById(R.id.button_file_action);
        holder.fileNameText = view.findViewById(R.id.chat_file_name);
        holder.fileIcon = view.findViewById(R.id.chat_file_icon);
        holder.progressText = view.findViewById(R.id.chat_progress_text);
        holder.previewImage = view.findViewById(R.id.chat_preview_image);
        holder.fileExtensionText = view.findViewById(R.id.chat_file_icon_extension_text);
        holder.fileIconLayout = view.findViewById(R.id.chat_file_icon_layout);
        holder.mediaLayout = view.findViewById(R.id.chat_media_layout);
    }
}
