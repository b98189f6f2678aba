/*
 * Turns camera and picker results, and frames grabbed from a live WebRTC video call, into uploaded
 * binary files. Each handle method gets a local path, builds an AttachmentFile through
 * createAstFile, and passes it to startChunkedUpload. startChunkedUpload runs uploadFileWithChunks
 * on a new thread and returns a MainThreadSafeFuture. That worker asks the server for a chunk
 * size, registers the file, can rename the local copy to the server blob name, then sends the
 * chunks. The future completes with a response whose body is the binary file id. Camera and frame
 * uploads also answer a RemoteActionRequest through SessionManager.
 */
package app.jalromex.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import io.jalromex.R;
import io.jalromex.presentation.view.activity.VideoCallActivity;
import io.jalromex.util.log.LogService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Headers;

import org.json.JSONObject;
import org.webrtc.VideoFrame;

public final class MediaUploadManager {
    public static MediaUploadManager instance;

    /**
     * Reports only through cb and, when the camera intent carried one, a RemoteActionRequest; the
     * early return on missing data calls neither.
     */
    public static void handleCameraResult(Context context, ActivityResult activityResult, ChatUploadListener cb) {
        LogService.debug("MediaUploadManager", "onCameraLauncherResult" + activityResult);
        if (activityResult.getData() == null || activityResult.getData().getExtras() == null) {
            LogService.debug("MediaUploadManager", "onCameraLauncherResult: No data received");
            return;
        }

        RemoteActionRequest remoteActionRequest;
        // Android 13 added the typed getSerializable overload and deprecated the untyped one, so
        // the version split reads the same extra either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            remoteActionRequest = activityResult.getData().getExtras().getSerializable("remoteActionRequest", RemoteActionRequest.class);
        } else {
            remoteActionRequest = (RemoteActionRequest) activityResult.getData().getExtras().getSerializable("remoteActionRequest");
        }

        // The request is read before this check so that a cancelled capture can still tell the
        // remote side it failed, passing on the errorMessage extra.
        if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
            LogService.debug("MediaUploadManager", "onCameraLauncherResult: User cancelled the operation");
            String errorMessage = activityResult.getData().getExtras().getString("errorMessage");
            if (remoteActionRequest != null) {
                SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, errorMessage);
            }
            return;
        }

        // The mediaUri extra is used as a plain file path, and File.getName keeps only its last
        // segment, e.g. /data/x/IMG_1.jpg gives IMG_1.jpg.
        String filePath = activityResult.getData().getExtras().getString("mediaUri");
        String fileName = new File(filePath).getName();
        AttachmentFile astFile;
        try {
            astFile = createAstFile(fileName, filePath, true);
        } catch (RenameException e) {
            LogService.error("MediaUploadManager", "onCameraLauncherResult: Error while creating ASTFile", e);
            cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(e.errorCode));
            return;
        } catch (Exception e) {
            LogService.error("MediaUploadManager", "onCameraLauncherResult: Error while creating ASTFile", e);
            cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_error_while_upload));
            return;
        }

        RemoteActionRequest finalRemoteActionRequest = remoteActionRequest;
        // The true flag makes the worker rename the local file to the server's blob name before
        // sending chunks.
        MainThreadSafeFuture<ApiResponse> mainThreadSafeFuture = startChunkedUpload(context, astFile, cb, true);
        mainThreadSafeFuture.whenComplete((result, throwable) -> {
            ApiResponse response = (ApiResponse) result;
            // A thrown error, from the worker or the upload future, gets only the generic
            // localized message; its own message goes to the remote side.
            if (throwable != null) {
                LogService.error("MediaUploadManager", "onCameraLauncherResult: Error while uploading file", throwable);
                if (finalRemoteActionRequest != null) {
                    SessionManager.getInstance().sendRemoteActionResult(finalRemoteActionRequest, false, null, throwable.getMessage());
                }
                if (cb != null) {
                    cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_error_while_upload));
                }
                return;
            }
            // An unsuccessful response has its body turned into a user message by ErrorUtil,
            // falling back to the generic upload error.
            if (response != null && !response.successful) {
                if (finalRemoteActionRequest != null) {
                    SessionManager.getInstance().sendRemoteActionResult(finalRemoteActionRequest, false, null, response.errorMessage);
                }
                if (cb != null) {
                    cb.onError(ErrorUtil.getErrorMessage(context, response.responseBody, R.string.jalromex_error_while_upload));
                }
                return;
            }
            LogService.debug("MediaUploadManager", "onCameraLauncherResult: File uploaded successfully: " + response);
            // On success the body is the numeric binary file id, e.g. body 4711 gives 4711L, which
            // goes to the remote side as binaryFileId and to cb.onSuccess.
            Long binaryFileId = Long.parseLong(response.responseBody);
            HashMap<String, Object> params = new HashMap<>();
            params.put("binaryFileId", binaryFileId);
            if (finalRemoteActionRequest != null) {
                SessionManager.getInstance().sendRemoteActionResult(finalRemoteActionRequest, true, params, null);
            }
            if (cb != null) {
                cb.onSuccess(binaryFileId);
            }
        });
    }

    /**
     * Same flow as handleCameraResult but with no RemoteActionRequest; a cancelled pick returns
     * without calling cb.
     */
    public static void handleGalleryResult(Context context, ActivityResult activityResult, ChatUploadListener cb) {
        LogService.debug("MediaUploadManager", "onGalleryLauncherResult " + activityResult);

        if (activityResult.getData() == null || activityResult.getData().getExtras() == null) {
            LogService.debug("MediaUploadManager", "onGalleryLauncherResult: No data received");
            return;
        }

        if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
            LogService.debug("MediaUploadManager", "onGalleryLauncherResult: User cancelled the operation");
            return;
        }

        String filePath = activityResult.getData().getExtras().getString("mediaUri");
        String fileName = new File(filePath).getName();

        AttachmentFile astFile;
        try {
            astFile = createAstFile(fileName, filePath, false);
        } catch (RenameException e) {
            LogService.error("MediaUploadManager", "onGalleryLauncherResult: Error while creating ASTFile", e);
            cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(e.errorCode));
            return;
        } catch (Exception e) {
            LogService.error("MediaUploadManager", "onGalleryLauncherResult: Error while creating ASTFile", e);
            cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_error_while_upload));
            return;
        }

        // As in the camera flow, the worker is asked to rename the local file to the blob name
        // before chunking.
        MainThreadSafeFuture<ApiResponse> mainThreadSafeFuture = startChunkedUpload(context, astFile, cb, true);
        mainThreadSafeFuture.whenComplete((result, throwable) -> {
            ApiResponse response = (ApiResponse) result;
            if (throwable != null) {
                LogService.error("MediaUploadManager", "onGalleryLauncherResult: Error while uploading file", throwable);
                if (cb != null) {
                    cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_error_while_upload));
                }
                return;
            }
            if (response != null && !response.successful) {
                if (cb != null) {
                    cb.onError(ErrorUtil.getErrorMessage(context, response.responseBody, R.string.jalromex_error_while_upload));
                }
                return;
            }
            LogService.debug("MediaUploadManager", "onGalleryLauncherResult: File uploaded successfully: " + response);
            Long binaryFileId = Long.parseLong(response.responseBody);
            HashMap<String, Object> params = new HashMap<>();
            params.put("binaryFileId", binaryFileId);
            if (cb != null) {
                cb.onSuccess(binaryFileId);
            }
        });
    }

    /**
     * Documents arrive as a URI in the intent data rather than as a path extra, so the content is
     * first copied into app-private storage and that copy is uploaded.
     */
    public static void handleDocumentResult(Context context, ActivityResult activityResult, ChatUploadListener cb) {
        LogService.debug("MediaUploadManager", "onDocumentLauncherResult" + activityResult);

        if (activityResult.getData() == null || activityResult.getData().getData() == null) {
            LogService.debug("MediaUploadManager", "onDocumentLauncherResult: No data received");
            return;
        }

        Uri selectedFileUri = activityResult.getData().getData();
        String fileName = null;
        // For content URIs the name comes from the provider's DISPLAY_NAME column; File.getName
        // drops any directory part so the copy lands directly in getFilesDir. Schemes other than
        // content and file leave fileName null.
        if (selectedFileUri.getScheme().equals("content")) {
            try (Cursor cursor = context.getContentResolver().query(selectedFileUri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                        if (fileName != null) {
                            fileName = new File(fileName).getName();
                        }
                    }
                }
            }
        } else if (selectedFileUri.getScheme().equals("file")) {
            fileName = new File(selectedFileUri.getPath()).getName();
        }

        // e.g. a display name of report.pdf gives a target of the files directory plus
        // /report.pdf.
        String filePath = context.getFilesDir() + File.separator + fileName;
        FileUtil.copyUriToFile(context, selectedFileUri, filePath);

        AttachmentFile astFile;
        try {
            astFile = createAstFile(fileName, filePath, false);
        } catch (RenameException e) {
            LogService.error("MediaUploadManager", "onDocumentLauncherResult: Error while creating ASTFile", e);
            cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(e.errorCode));
            return;
        } catch (Exception e) {
            LogService.error("MediaUploadManager", "onDocumentLauncherResult: Error while creating ASTFile", e);
            cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_error_while_upload));
            return;
        }

        MainThreadSafeFuture<ApiResponse> mainThreadSafeFuture = startChunkedUpload(context, astFile, cb, true);
        mainThreadSafeFuture.whenComplete((result, throwable) -> {
            ApiResponse response = (ApiResponse) result;
            if (throwable != null) {
                LogService.error("MediaUploadManager", "onDocumentLauncherResult: Error while uploading file", throwable);
                if (cb != null) {
                    cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_error_while_upload));
                }
                return;
            }
            if (response != null && !response.successful) {
                if (cb != null) {
                    cb.onError(ErrorUtil.getErrorMessage(context, response.responseBody, R.string.jalromex_error_while_upload));
                }
                return;
            }
            LogService.debug("MediaUploadManager", "onDocumentLauncherResult: File uploaded successfully: " + response);
            Long binaryFileId = Long.parseLong(response.responseBody);
            HashMap<String, Object> params = new HashMap<>();
            params.put("binaryFileId", binaryFileId);
            if (cb != null) {
                cb.onSuccess(binaryFileId);
            }
        });
    }

    /**
     * Installs a FrameCaptureProcessor on the shared camera's video source and hands it the
     * future; onFrameCaptured runs once that future completes with a frame or an error. Nothing is
     * uploaded here.
     */
    public final void triggerCaptureFrame(VideoCallActivity activity, RemoteActionRequest remoteActionRequest) {
        Context context = activity;
        LogService.debug("MediaUploadManager", "triggerCaptureFrame");
        RtcCameraManager rtcCameraManager = RtcCameraManager.getInstance();
        MainThreadSafeFuture<VideoFrame> mainThreadSafeFuture = new MainThreadSafeFuture<>();
        rtcCameraManager.videoSource.setVideoProcessor(new FrameCaptureProcessor(rtcCameraManager, mainThreadSafeFuture));
        mainThreadSafeFuture.whenComplete((videoFrame, throwable) -> onFrameCaptured(remoteActionRequest, context, (VideoFrame) videoFrame, throwable));
    }

    public final void onFrameCaptured(RemoteActionRequest remoteActionRequest, Context context, VideoFrame videoFrame, Throwable throwable) {
        if (throwable != null) {
            LogService.error("MediaUploadManager", "Error while capturing frame", throwable);
            SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, throwable.getMessage());
            return;
        }

        // The frame is released right after conversion because WebRTC frames are
        // reference-counted; the byte array no longer depends on it.
        byte[] imageBytes = FrameCaptureManager.imageFromVideoFrame(videoFrame);
        videoFrame.release();
        // In-memory attachment: name is epoch milliseconds plus .jpg, category 1, file type 2,
        // bytes set and a null path.
        AttachmentFile astFile = new AttachmentFile(new Date().getTime() + ".jpg", 1, 2, UUID.randomUUID().toString(), imageBytes, true, null);

        // Started with no listener and with renaming off; this attachment has no file path and
        // carries its bytes directly.
        MainThreadSafeFuture<ApiResponse> mainThreadSafeFuture = startChunkedUpload(context, astFile, null, false);
        mainThreadSafeFuture.whenComplete((response, throwable1) -> onCaptureFrameUploaded(remoteActionRequest, (ApiResponse) response, throwable1));
    }

    /**
     * Only the throwable is checked because uploadFileWithChunks completes the future normally
     * only after ChunkUploader reports success, so the body holds the binary file id. A registered
     * event handler hears of the capture before the remote side gets its success result.
     */
    public static void onCaptureFrameUploaded(RemoteActionRequest remoteActionRequest, ApiResponse response, Throwable throwable) {
        if (throwable != null) {
            LogService.error("MediaUploadManager", "Error while uploading file", throwable);
            SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, false, null, throwable.getMessage());
            return;
        }

        LogService.debug("MediaUploadManager", "File uploaded successfully: " + response);
        long binaryFileId = Long.parseLong(response.responseBody);
        HashMap<String, Object> params = new HashMap<>();
        params.put("binaryFileId", binaryFileId);
        ASTEventManager eventManager = ASTEventManager.getInstance();
        if (eventManager.eventHandler != null) {
            LogService.debug("ASTEventManager", "sending ON_CAPTURE_FRAME event");
            eventManager.eventHandler.onCaptureFrame(binaryFileId);
        }
        SessionManager.getInstance().sendRemoteActionResult(remoteActionRequest, true, params, null);
    }

    /**
     * Validates the extension and classifies the file without reading it; the returned attachment
     * holds the path and no bytes. An extension index of 0 is rejected with a RenameException that
     * the handlers turn into the localized unsupported-extension message.
     */
    public static AttachmentFile createAstFile(String fileName, String filePath, boolean renameOnUpload) throws Exception {
        String extension = FileUtil.getExtension(fileName);
        int extensionIndex = MediaTypeResolver.findExtensionIndex(extension);
        if (extensionIndex == 0) {
            throw new RenameException("Invalid file extension", R.string.jalromex_file_extension_not_supported);
        }

        // Category number chosen by the extension's position in the list of supported extensions
        int category;
        // e.g. an ordinal of 22 gives category 1, 12 gives 2, 15 gives 3, and an unlisted one such
        // as 13 falls to 4.
        switch (AudioDeviceMapper.ordinalOf(extensionIndex)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 63:
                category = 1;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                category = 2;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
            case 16:
                category = 3;
                break;
            default:
                category = 4;
                break;
        }

        // File type whose name matches the extension, 65 when none does
        int typeExtensionIndex = MediaTypeResolver.findExtensionIndex(extension);
        // e.g. index 3 yields the name PNG from extensionName, and the first candidate whose
        // FileTypeNames name equals png in any case becomes the type.
        int fileType = 65;
        if (typeExtensionIndex != 0) {
            for (int candidate : AudioDeviceMapper.values(65)) {
                if (FileTypeNames.getFileExtensionName(candidate).equalsIgnoreCase(extensionName(typeExtensionIndex))) {
                    fileType = candidate;
                    break;
                }
            }
        }

        String uid = UUID.randomUUID().toString();

        return new AttachmentFile(fileName, category, fileType, uid, null, renameOnUpload, filePath);
    }

    /**
     * Maps a 1-based extension index to an upper-case name; 0 and anything above 64 throw
     * NullPointerException, and createAstFile only calls it with a non-zero index.
     */
    private static String extensionName(int extensionIndex) {
        switch (extensionIndex) {
            case 1:
                return "JPG";
            case 2:
                return "JPEG";
            case 3:
                return "PNG";
            case 4:
                return "BMP";
            case 5:
                return "MPEG";
            case 6:
                return "MOV";
            case 7:
                return "WEBM";
            case 8:
                return "WEBA";
            case 9:
                return "MP3";
            case 10:
                return "AIF";
            case 11:
                return "WAV";
            case 12:
                return "WMA";
            case 13:
                return "MP4";
            case 14:
                return "WPL";
            case 15:
                return "CDA";
            case 16:
                return "MPA";
            case 17:
                return "OGG";
            case 18:
                return "SEVEN_Z";
            case 19:
                return "ZIP";
            case 20:
                return "RAR";
            case 21:
                return "XML";
            case 22:
                return "AI";
            case 23:
                return "ICO";
            case 24:
                return "PS";
            case 25:
                return "PSD";
            case 26:
                return "SVF";
            case 27:
                return "TIF";
            case 28:
                return "TIFF";
            case 29:
                return "HTML";
            case 30:
                return "JS";
            case 31:
                return "CSS";
            case 32:
                return "PPS";
            case 33:
                return "PPT";
            case 34:
                return "PPTX";
            case 35:
                return "ODP";
            case 36:
                return "KEY";
            case 37:
                return "ODS";
            case 38:
                return "XLR";
            case 39:
                return "XLS";
            case 40:
                return "XLSX";
            case 41:
                return "TMP";
            case 42:
                return "DOC";
            case 43:
                return "DOCX";
            case 44:
                return "TXT";
            case 45:
                return "THREE_G2";
            case 46:
                return "THREE_GP";
            case 47:
                return "AVI";
            case 48:
                return "FLV";
            case 49:
                return "H264";
            case 50:
                return "M4V";
            case 51:
                return "MKV";
            case 52:
                return "MPG";
            case 53:
                return "RM";
            case 54:
                return "SWF";
            case 55:
                return "VOB";
            case 56:
                return "WMV";
            case 57:
                return "ODT";
            case 58:
                return "PDF";
            case 59:
                return "RTF";
            case 60:
                return "TEX";
            case 61:
                return "WKS";
            case 62:
                return "WPS";
            case 63:
                return "WPD";
            case 64:
                return "WEBP";
            default:
                throw new NullPointerException();
        }
    }

    /**
     * Returns at once while a new plain thread per call does the network work, so callers act on
     * the outcome only through the future. The listener is passed to ChunkUploader and used for
     * the file-not-found message.
     */
    public static MainThreadSafeFuture<ApiResponse> startChunkedUpload(Context context, AttachmentFile attachmentFile, ChatUploadListener cb, boolean renameOnUpload) {
        MainThreadSafeFuture<ApiResponse> mainThreadSafeFuture = new MainThreadSafeFuture<>();
        new Thread(() -> uploadFileWithChunks(attachmentFile, context, mainThreadSafeFuture, renameOnUpload, cb)).start();
        return mainThreadSafeFuture;
    }

    /**
     * Runs on the worker thread; each return path completes the future, and the outer catch turns
     * any thrown Exception, such as the extension check or a JSON parsing failure, into an
     * exceptional completion.
     */
    public static void uploadFileWithChunks(AttachmentFile attachmentFile, Context context, MainThreadSafeFuture<ApiResponse> mainThreadSafeFuture, boolean renameOnUpload, ChatUploadListener cb) {
        ApiResponse chunkSizeResponse;
        ApiResponse fileUploadResponse;
        try {
            String fileExtension = FileUtil.getExtension(attachmentFile.fileName);
            // Checked again here because frame captures reach this method without going through
            // createAstFile.
            if (MediaTypeResolver.findExtensionIndex(fileExtension) == 0) {
                throw new RenameException(fileExtension + " is not supported", R.string.jalromex_file_extension_not_supported);
            }

            // The current user's appointmentId is sent as the operator id for both registration
            // and chunk upload; if no current user is set, the resulting exception fails the
            // future.
            Long operatorId = CurrentUserHolder.currentUser.appointmentId;
            String chunkSizeRequestUrl = EndpointPreferences.getMobileServiceEndpoint(context) + "/rest/api/fileService/chunkSize";
            Headers.Builder headers = new Headers.Builder();

            // Both requests run before either is checked; if either fails, the future fails with a
            // generic message and no chunks are sent.
            chunkSizeResponse = HttpRequestUtil.sendAuthorizedRequest(context, chunkSizeRequestUrl, HttpMethod.GET, null, headers, null);
            fileUploadResponse = AppointmentBinaryUploader.upload(context, attachmentFile.fileType, attachmentFile.contentType, attachmentFile.fileName, operatorId);

            if (!chunkSizeResponse.successful || !fileUploadResponse.successful) {
                LogService.error("MediaUploadManager", "Error while uploadFileWithChunks: " + chunkSizeResponse + ", " + fileUploadResponse);
                mainThreadSafeFuture.completeExceptionally(new Exception("Error while uploadFileWithChunks"));
                return;
            }

            // The registration body is JSON holding the numeric id the chunks attach to and the
            // server blob name; the chunk size body is a bare integer.
            long binaryFileObjectId = new JSONObject(fileUploadResponse.responseBody).getLong("id");
            int chunkSize = Integer.parseInt(chunkSizeResponse.responseBody);

            String blobName = new JSONObject(fileUploadResponse.responseBody).getString("blobName");
            // Swaps the blob name's last extension for the local one, e.g. blob abc.tmp and file
            // photo.jpg give cachedPath abc.jpg; a blob with no dot, or ending in a dot, is kept
            // whole.
            int lastDotIndex = blobName.lastIndexOf('.');
            blobName = (lastDotIndex == -1 || lastDotIndex == blobName.length() - 1) ? blobName : blobName.substring(0, lastDotIndex);
            attachmentFile.cachedPath = blobName + "." + FileUtil.getExtension(attachmentFile.fileName);

            // A failed rename is tolerated by keeping the original name as cachedPath; only a
            // missing file stops the upload, reported both to cb and through the future.
            if (renameOnUpload) {
                try {
                    attachmentFile.rename(context, attachmentFile.cachedPath);
                } catch (RenameException e) {
                    attachmentFile.cachedPath = attachmentFile.fileName;
                } catch (FileNotFoundException e) {
                    LogService.error("MediaUploadManager", "Error while uploadFileWithChunks", e);
                    if (cb != null) {
                        cb.onError(LocaleManager.getInstance().getLocalizedResources(context).getString(R.string.jalromex_file_not_exist));
                    }
                    mainThreadSafeFuture.completeExceptionally(new Exception("Error while uploadFileWithChunks: File not found"));
                    return;
                }
            }

            // On success the response body is what callers parse as the binary file id; on failure
            // that body becomes the exception message.
            ApiResponse response = ChunkUploader.uploadFile(context, attachmentFile, cb, operatorId, binaryFileObjectId, chunkSize);
            if (!response.successful) {
                LogService.error("MediaUploadManager", "Error while uploadFileWithChunks: " + response);
                mainThreadSafeFuture.completeExceptionally(new Exception(response.responseBody));
                return;
            }

            LogService.debug("MediaUploadManager", "uploadFileWithChunks: " + response);
            mainThreadSafeFuture.complete(response);
        } catch (Exception e) {
            LogService.error("MediaUploadManager", "Error while uploadFileWithChunks", e);
            mainThreadSafeFuture.completeExceptionally(e);
        }
    }
}
