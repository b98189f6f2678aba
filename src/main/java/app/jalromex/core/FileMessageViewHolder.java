/*
 * Holds the child views of one file-message row. They are looked up once in
 * FileMessageListAdapter.getView and kept as the row's tag for reuse.
 */
package app.jalromex.core;

import android.widget.ImageView;
import android.widget.ProgressBar;

import io.jalromex.presentation.view.widget.ASTTextView;

/**
 * ViewHolder used to render file messages
 *
 *
 */
public final class FileMessageViewHolder {
    public ProgressBar progressBar;
    public ASTTextView actionButton;
    public ASTTextView fileNameText;
    public ImageView fileIcon;
    public ASTTextView progressText;
    public ASTTextView iconExtensionText;
}
