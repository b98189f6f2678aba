/*
 * Static file helpers that copy a content URI or a file path to another path with 64 KiB buffers,
 * decode a bitmap rotated by its EXIF orientation tag, read one fixed-size chunk of an
 * AttachmentFile from memory or disk, take a lower-case extension, write a stream to a temp file,
 * and open a file from the app's files directory in an external viewer through a FileProvider URI.
 * The methods share no state and can be called in any order. Failures surface differently per
 * method: some log and return false or null, others throw RenameException, NullPointerException or
 * a wrapping Exception.
 */
package app.jalromex.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import io.jalromex.R;
import io.jalromex.util.log.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Abstract, so it can't be instantiated directly; every member is static.
 */
public abstract class FileUtil
{
    /**
     * Opens the URI through the context's ContentResolver and writes it to outputString, creating
     * or truncating that file. Any exception, including a null stream from the resolver failing on
     * read, is logged and gives false; true means the copy loop reached end of stream. Both
     * streams are closed in finally even after a failure, and close errors are only logged.
     */
    public static boolean copyUriToFile(Context context, Uri uri, String outputString) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = context.getContentResolver().openInputStream(uri);

            Path outputPath = Paths.get(outputString);
            outputStream = Files.newOutputStream(outputPath);

            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            LogService.error("FileUtil", "Error while copying file", e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LogService.error("FileUtil", "Error closing input stream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LogService.error("FileUtil", "Error closing output stream", e);
                }
            }
        }
        return true;
    }


    /**
     * A missing path throws RenameException before anything is decoded. A missing orientation tag
     * counts as normal, and only the 90, 180 and 270 rotation tags produce a new bitmap; normal,
     * flipped and transposed tags return the decoded bitmap as it is.
     */
    public static Bitmap loadOrientedBitmap(String input) throws RenameException, IOException {
        // Create file from input path
        File inputFile = new File(input);
        if (!inputFile.exists()) {
            throw new RenameException("File does not exist", R.string.jalromex_file_not_exist);
        } else {  // Create exif from input file
            ExifInterface exif = new ExifInterface(input);

            // Check orientation of file and create matrix if needed
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap bitmap =  BitmapFactory.decodeFile(input);
            Matrix matrix = new Matrix();

            // Add rotation to matrix if necessary, otherwise return the bitmap unchanged
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate( 90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
                default: return bitmap;
            }

            // A filtered copy is drawn through the rotation matrix; for 90 or 270 the sides swap,
            // so a 4000x3000 source becomes 3000x4000.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
    }

    /**
     * Computes the byte range of chunk chunkIndex and copies just that range. Example: index 2,
     * chunk size 1000, total size 2500 gives start 2000, end min(3000, 2500) = 2500, so 500 bytes.
     * Only a file with neither content nor path throws; every later failure, including an empty
     * source, is logged and yields null.
     */
    public static byte[] readChunk(AttachmentFile astFile, int chunkIndex, int defaultChunkSize) throws RenameException {
        if (astFile.content == null && astFile.path == null) {
            throw new RenameException("ASTFile does not have a byte array or file path", R.string.jalromex_file_not_exist);
        }
        int chunkStart = chunkIndex * defaultChunkSize;
        int chunkEnd = Math.min((chunkStart + defaultChunkSize), astFile.getSize());
        int chunkSize = chunkEnd - chunkStart;

        byte[] content = null;
        InputStream fileIs = null;
        ByteArrayOutputStream bos = null;
        try {
            // A non-empty in-memory array wins over the path; the path is used only when it exists
            // and is not empty.
            if (astFile.content != null && astFile.content.length > 0) {
                fileIs = new ByteArrayInputStream(astFile.content);
            } else if (astFile.path != null && new File(astFile.path).exists()
                    && new File(astFile.path).length() > 0) {
                fileIs = Files.newInputStream(new File(astFile.path).toPath());
            } else {
                // Thrown inside the try, so the catch below logs it and the method returns null
                // instead of propagating it.
                throw new RenameException("File does not exist", R.string.jalromex_file_not_exist);
            }
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int len, size;
            // Each read is capped at the bytes still missing from the chunk, so the result never
            // exceeds chunkSize. An index past the end makes chunkSize negative, the loop never
            // runs and an empty array is returned.
            fileIs.skip(chunkStart);
            size = 0;
            while (size < chunkSize && (len = fileIs.read(buffer, 0, Math.min(buffer.length, chunkSize - size))) != -1) {
                bos.write(buffer, 0, len);
                size += len;
            }
            bos.flush();
            content = bos.toByteArray();
        } catch (Exception e) {
            LogService.error("FileUtil", "Error while getting chunk from ASTFile", e);
        } finally {
            try {
                if (fileIs != null) {
                    fileIs.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                LogService.error("FileUtil", "Error closing file input stream or byte array output stream", e);
            }
        }
        return content;
    }

    /**
     * A missing source throws RenameException before any stream is opened; any later failure is
     * wrapped in a plain Exception. The target is created or truncated.
     */
    public static void copyFile(String source, String target) throws Exception {
        final File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            throw new RenameException("File does not exist", R.string.jalromex_file_not_exist);
        }

        InputStream in = null;
        OutputStream out = null;
        try {

            in = Files.newInputStream(sourceFile.toPath());
            out = Files.newOutputStream(Paths.get(target));

            // Transfer bytes from in to out
            byte[] buf = new byte[65536];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw new Exception("Error while copying file", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    LogService.error("FileUtil", "Error closing input stream", ignored);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                    LogService.error("FileUtil", "Error closing output stream", ignored);
                }
            }
        }
    }

    /**
     * Takes the text after the last dot, lower-cased. Example: "Photo.JPG" gives "jpg" and
     * "archive.tar.gz" gives "gz"; null, empty, "README" and "name." all throw.
     */
    public static String getExtension(String fileName) throws Exception {
        if (StringUtils.isNullOrEmpty(fileName)) {
            throw new Exception("File name is null");
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex == -1 || dotIndex == fileName.length() - 1) {
            throw new Exception("File name does not have an extension: " + fileName);
        }
        return fileName.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * Copies until end of stream into a new file in the default temp directory and returns its
     * path. Only the output is closed here; inputStream stays open and the file is not deleted.
     */
    public static String writeStreamToTempFile(InputStream inputStream) throws IOException {
        File tempFile = File.createTempFile("temp", ".tmp");
        try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        return tempFile.getPath();
    }

    /**
     * A null or empty name or type raises NullPointerException after logging, while a missing or
     * zero-length file under getFilesDir raises RenameException.
     */
    public static void openFile(FragmentActivity activity,
                                String fileName,
                                String contentType) throws RenameException {
        if (StringUtils.isNullOrEmpty(fileName) || StringUtils.isNullOrEmpty(contentType)) {
            LogService.error("FileUtil", "Blob name or content type is null or empty");
            throw new NullPointerException("Blob name or content type is null or empty");
        }

        File fileToOpen = new File(activity.getFilesDir(), fileName);
        if (!fileToOpen.exists() || fileToOpen.length() <= 0) {
            LogService.error("FileUtil", "File does not exist: " + fileName);
            throw new RenameException("File does not exist", R.string.jalromex_file_not_exist);
        }

        // QuickTime content is handed to the viewer as video/mp4.
        if ("video/quicktime".equals(contentType)) {
            contentType = "video/mp4";
        }

        // The authority must match a FileProvider declared as the package name plus
        // ".opener.provider", and the file must lie in one of its configured paths or
        // getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".opener.provider", fileToOpen);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, contentType);
        // Read permission on the URI goes to the receiving app, and NO_HISTORY keeps the viewer
        // off the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

        activity.startActivity(intent);
    }
}
