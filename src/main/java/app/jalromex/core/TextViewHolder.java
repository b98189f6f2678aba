/*
 * Plain holder with two public ASTTextView fields, primary and secondary, both null until
 * assigned.
 */
package app.jalromex.core;

import io.jalromex.presentation.view.widget.ASTTextView;

/**
 * Text View holder
 */
public final class TextViewHolder {
    public ASTTextView primaryTextView;
    public ASTTextView secondaryTextView;
}
