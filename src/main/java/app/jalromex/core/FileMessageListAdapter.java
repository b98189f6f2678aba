/*
 * Renders each ChatMessage of a file channel as a row showing the file name, an icon or image
 * preview, an extension label, and then one of three things: download progress, an open button or
 * a download button. getView binds a row, reusing the FileMessageViewHolder kept in the row's tag.
 * While a download is running, getView sets msg.downloadListener to call updateProgress, which
 * posts the new percentage to the progress views. Open and download clicks go to clickListener
 * with the row position.
 */
package app.jalromex.core;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.FileActivity;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.util.ArrayList;

/**
 * Used to render messages on file channels.
 *
 */
public final class FileMessageListAdapter extends ArrayAdapter {

    /**
     * Set by the owner and may be null. If it is null, clicks on both buttons are ignored,
     * although the download button still disables itself.
     */
    public ViewClickListener clickListener;

    /**
     * Constructor
     *
     * @param context the fileActivity
     * @param messages the messages
     */
    public FileMessageListAdapter(FileActivity context, ArrayList<ChatMessage> messages)  {
        // simple_list_item_1 is only the default resource passed to ArrayAdapter. getView inflates
        // component_file_message for every non-null message.
        super(context, android.R.layout.simple_list_item_1, messages);
    }

    /**
     * Updates the progress percentage when downloading files
     *
     * @param msg the message to be processed
     * @param holder the view holder
     */
    public final void updateProgress(ChatMessage msg, FileMessageViewHolder holder) {
        // Stays 0 when there is no handle or percentRemaining is negative. It is 100 when nothing
        // remains. Otherwise it is read*100/(read+remaining); for example, read 30 and remaining
        // 70 gives 3000/100 = 30.
        int percentage = 0;
        if (msg.downloadHandle != null) {
            if (msg.downloadHandle.percentRemaining == 0) {
                percentage = 100;
            }
            else if(msg.downloadHandle.percentRemaining >= 0) {
                int total = msg.downloadHandle.percentRead + msg.downloadHandle.percentRemaining;
                percentage = (msg.downloadHandle.percentRead * 100) / total;
            }
        }
        // The lambdas below need an effectively final copy of the percentage.
        int finalPercentage = percentage;
        // View.post queues the update on the UI thread, whichever thread the download listener
        // calls from.
        holder.progressBar.post(() -> {
            // An indeterminate bar ignores setProgress, so it is switched to determinate first.
            if(holder.progressBar.isIndeterminate()) {
                holder.progressBar.setIndeterminate(false);
            }
            holder.progressBar.setProgress(finalPercentage);
            notifyDataSetChanged();
        });
        holder.progressText.post(() -> showPercentage(holder, finalPercentage));
    }

    /**
     * Shows the percentage to the user
     *
     * @param holder the view holder
     * @param percentage the percentage to display
     */
    public final void showPercentage(FileMessageViewHolder holder, int percentage) {
        // The text comes from the resources LocaleManager returns for this context, with the
        // percentage formatted into R.string.jalromex_percentage.
        holder.progressText.setText(LocaleManager.getInstance().getLocalizedResources(getContext())
                .getString(R.string.jalromex_percentage, percentage));
    }

    /**
     * Shows the download button text
     *
     * @param holder the view holder
     */
    public final void showDownloadButton(FileMessageViewHolder holder) {
        var text = LocaleManager.getInstance().getLocalizedResources(getContext())
                .getString(R.string.jalromex_download);
        SpannableString buttonText = new SpannableString(text);
        // Underlines the whole label; showOpenButton does the same for its text.
        buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
        holder.actionButton.setText(buttonText);
    }

    /**
     * Shows the open button text
     *
     * @param holder the view holder
     */
    public final void showOpenButton(FileMessageViewHolder holder) {
        var text = LocaleManager.getInstance().getLocalizedResources(getContext())
                .getString(R.string.jalromex_open);
        SpannableString buttonText = new SpannableString(text);
        buttonText.setSpan(new UnderlineSpan(), 0, buttonText.length(), 0);
        holder.actionButton.setText(buttonText);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final View getView(int position, View convertView, ViewGroup parent) {

        // ArrayAdapter is used raw here, so the item has to be cast.
        final ChatMessage msg = (ChatMessage) getItem(position);

        if (msg == null) {
            return LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        FileMessageViewHolder holder;
        View model;
        // A recycled view is reused only if it carries a holder tag. Otherwise the layout is
        // inflated and its child views are looked up once.
        if ((convertView == null) || (convertView.getTag() == null)) {
            holder = new FileMessageViewHolder();
            model = LayoutInflater.from(getContext()).inflate(R.layout.component_file_message, parent, false);
            holder.progressBar = model.findViewById(R.id.file_progress_bar);
            holder.actionButton = model.findViewById(R.id.file_action_button);
            holder.fileNameText = model.findViewById(R.id.file_name);
            holder.fileIcon = model.findViewById(R.id.file_icon);
            holder.progressText = model.findViewById(R.id.file_progress_text);
            holder.iconExtensionText = model.findViewById(R.id.file_icon_extension_text);
            model.setTag(holder);
        } else {
            holder = (FileMessageViewHolder) convertView.getTag();
            model = convertView;
        }
        // Hides everything first so nothing left over from a recycled row stays visible. Each
        // branch below shows only what it needs.
        holder.progressBar.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.GONE);
        holder.fileNameText.setVisibility(View.GONE);
        holder.progressText.setVisibility(View.GONE);
        holder.iconExtensionText.setVisibility(View.GONE);
        holder.fileIcon.setVisibility(View.GONE);

        // Get or calculate the file type
        var contentType = msg.binaryFile.contentType;
        if (contentType == 0 || contentType == 65) {
            // 0 (unset) is treated as 65, the GENERIC_FILE type
            contentType = 65;
        }

        // Get or calculate the file name
        String fileName;
        // Tries fileName, then blobName, then the literal "File". A whitespace-only name counts as
        // missing.
        if (StringUtils.isNotBlank(msg.binaryFile.fileName)) {
            fileName = msg.binaryFile.fileName;
        }
        else if (StringUtils.isNotBlank(msg.binaryFile.blobName)) {
            fileName = msg.binaryFile.blobName;
        }
        else{
            fileName = "File";
        }

        // Render the file name
        holder.fileNameText.setText(fileName);
        holder.fileNameText.setVisibility(View.VISIBLE);

        // Resolve the file extension
        var extension = "";
        // If FileUtil fails, the error is logged and the extension stays "".
        try{
            extension = FileUtil.getExtension(fileName);
        }
        catch(Exception e) {
            LogService.error("FileMessageListAdapter", "Error while getting file extension", e);
        }
        // Falls back to the content-type name in lower case; for example, content type 0 becomes
        // 65 and gives "generic_file".
        if (StringUtils.isNullOrEmpty(extension)) {
            extension = FileTypeNames.getFileExtensionName(contentType).toLowerCase();
        }
        var fileType = msg.binaryFile.fileType;

        // Set the file icon (file type 1 is an image)
        if (1 == fileType) {
            // Image rows get a tinted image icon and no extension label.
            holder.fileIcon.setImageResource(R.drawable.ic_image);
            int color = ContextCompat.getColor(getContext(), R.color.jalromex_blue_2);
            holder.fileIcon.setColorFilter(color);

        }
        else {
            // The tint is cleared because a recycled image row may still carry it.
            holder.fileIcon.clearColorFilter();
            holder.fileIcon.setImageResource(R.drawable.ic_file);
            holder.iconExtensionText.setText(extension);
            holder.iconExtensionText.setVisibility(View.VISIBLE);
        }
        holder.fileIcon.setVisibility(View.VISIBLE);

        // A non-null downloadHandle marks a download in progress. The listener is replaced on
        // every bind so that updates reach the holder bound now.
        if (msg.downloadHandle != null) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressText.setVisibility(View.VISIBLE);
            // Add the listener so the view updates the progress
            msg.downloadListener = () -> updateProgress(msg, holder);
        }
        else {
            String blobPath = msg.binaryFile.blobName;
            // The file is treated as present only if it exists under getFilesDir() with the
            // blobName as its name and is non-empty. Otherwise the download button is offered.
            final File imagePath = StringUtils.isNullOrEmpty(blobPath) ? null : new File(getContext().getFilesDir(), blobPath);
            if (imagePath != null && imagePath.exists() && imagePath.length() > 0) {

                // Show open button
                View.OnClickListener listener = v -> {
                    if (clickListener != null) {
                        // The position is the one captured when the row was bound.
                        clickListener.onViewClick(v, position);
                    }
                };
                holder.actionButton.setOnClickListener(listener);
                holder.actionButton.post(() -> showOpenButton(holder));
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);

                // Update the file preview
                if (1 == fileType) {
                    // The bitmap is decoded in a posted task. If decoding fails, the error is
                    // logged and the untinted ic_image icon stays.
                    holder.fileIcon.post(() -> {
                        try{
                            holder.fileIcon.clearColorFilter();
                            var imageBitmap = FileUtil.loadOrientedBitmap(imagePath.getPath());
                            holder.fileIcon.setImageBitmap(imageBitmap);
                        }
                        catch(Exception e){
                            LogService.error("FileMessageListAdapter", "Error while previewing image", e);
                        }
                    });

                }
            }
            else {
                // Add the download button
                holder.actionButton.post(() -> showDownloadButton(holder));
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);
                holder.actionButton.setOnClickListener(v -> {
                    // Disables the button to block repeated taps. It is enabled again only when
                    // getView binds the row again.
                    holder.actionButton.setEnabled(false);
                    if (clickListener != null) {
                        clickListener.onViewClick(v, position);
                    }
                });
            }
        }
        return model;
    }

}
