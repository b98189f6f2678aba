/*
 * Holds one attachment as either in-memory bytes or a file path, plus its type codes and inline
 * flag. getSize prefers the bytes and falls back to the file on disk, while rename moves a file
 * inside the app's files directory and points path at the new name.
 */
package app.jalromex.core;

import android.content.Context;

import io.jalromex.R;

import java.io.File;
import java.io.FileNotFoundException;

public final class AttachmentFile {
    public final String fileName;
    public final int contentType;
    public final String fileId;
    public final int fileType;
    public final byte[] content;
    public final boolean inline;
    public String path;
    public String cachedPath;

    public AttachmentFile(String fileName, int fileType, int contentType, String fileId, byte[] content,
            boolean inline,
            String path) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.contentType = contentType;
        this.fileId = fileId;
        this.content = content;
        this.inline = inline;
        this.path = path;
        this.cachedPath = null;
    }

    /**
     * A non-empty byte array decides the size; otherwise the file length is used. Empty content
     * with no existing, non-empty file at path throws RenameException.
     */
    public int getSize() throws RenameException {
        if (content != null && content.length > 0) {
            return content.length;
        } else if (path != null) {
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                return (int) file.length();
            }
        }
        throw new RenameException("File does not exist", R.string.jalromex_file_not_exist);
    }

    /**
     * The source is found by fileName inside the files directory, not by path; path changes only
     * after renameTo reports success.
     */
    public void rename(Context context, String to) throws RenameException, FileNotFoundException {
        File from = new File(context.getFilesDir().getPath() + File.separator + fileName);
        if (!from.exists()) {
            throw new FileNotFoundException("File does not exist: " + fileName);
        }
        File newName = new File(context.getFilesDir().getPath() + File.separator + to);
        if (!from.renameTo(newName)) {
            throw new RenameException();
        }
        path = context.getFilesDir() + File.separator + to;
    }
}
