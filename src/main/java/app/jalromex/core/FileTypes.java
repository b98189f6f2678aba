package app.jalromex.core;

/**
 * Names of the file categories by number, as the server's "fileType" and "binaryType" fields
 * carry them. MediaUploadManager.createAstFile picks the number from the extension: 1 images,
 * 2 videos, 3 audio, 4 everything else.
 */
public abstract class FileTypes {

    /**
     * Gets the category name for a number from 1 to 4. Any other number, 0 included, throws a
     * NullPointerException, as FileTypeNames does for its codes.
     */
    public static String nameOf(int type) {
        switch (type) {
            case 1:
                return "IMAGE";
            case 2:
                return "VIDEO";
            case 3:
                return "AUDIO";
            case 4:
                return "DOCUMENT";
            default:
                throw null;
        }
    }
}
