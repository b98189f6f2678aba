/*
 * Exception for file-rename failures that carries an error code with its message; the no-argument
 * form uses the unknown-error string resource as that code.
 */
package app.jalromex.core;

import androidx.annotation.NonNull;

import io.jalromex.R;

public final class RenameException extends Exception {
    public final int errorCode;

    public RenameException(@NonNull String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public RenameException() {
        super("Error while renaming the file");
        this.errorCode = R.string.jalromex_unknown_error;
    }
}
