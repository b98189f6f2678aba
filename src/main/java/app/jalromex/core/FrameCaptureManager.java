/*
 * Turns a WebRTC video frame into PNG bytes. The frame is converted to I420 and its planes are
 * copied into a packed NV21 array while the shared lock is held. That array is compressed to JPEG
 * through YuvImage and decoded to a Bitmap. The Bitmap is rotated by the frame's rotation and
 * re-encoded as PNG. If the I420 conversion yields null, the method returns null and no image work
 * is done.
 */
package app.jalromex.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import io.jalromex.util.log.LogService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;

public abstract class FrameCaptureManager {
    /**
     * Held while the planes are read and the I420 buffer is released, so copies started from
     * different threads run one at a time.
     */
    public static final Object frameLock = new Object();

    public static byte[] imageFromVideoFrame(VideoFrame videoFrame) {
        LogService.debug("ASTFrameCaptureManager", "getImageFromVideoFrame fired");
        VideoFrame.Buffer buffer = videoFrame.getBuffer();
        VideoFrame.I420Buffer i420Buffer = buffer.toI420();
        if (i420Buffer == null) return null;

        int width, height, ySize, actualUvWidth, actualUvHeight;
        byte[] nv21;
        ByteBuffer yBuffer, uBuffer, vBuffer;
        int yStride, uStride, vStride;

        synchronized (frameLock) {
            width = i420Buffer.getWidth();
            height = i420Buffer.getHeight();
            // Luma has one byte per pixel, so the Y area is exactly width times height bytes.
            ySize = width * height;

            // Chroma is subsampled by two in each direction, rounding up for odd sizes; a 5x3
            // frame gives 3x2 chroma samples.
            actualUvWidth = (width + 1) / 2;
            actualUvHeight = (height + 1) / 2;

            // NV21 is the full Y plane followed by interleaved chroma rows of width bytes each; a
            // 4x2 frame needs 8 + 4*1 = 12 bytes.
            nv21 = new byte[width * actualUvHeight + ySize];

            yBuffer = i420Buffer.getDataY();
            uBuffer = i420Buffer.getDataU();
            vBuffer = i420Buffer.getDataV();
            yStride = i420Buffer.getStrideY();
            uStride = i420Buffer.getStrideU();
            vStride = i420Buffer.getStrideV();

            // Copied row by row because source rows may be padded out to yStride, while output
            // rows are packed to exactly width bytes.
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    nv21[row * width + col] =
                            yBuffer.get(row * yStride + col);
                }
            }

            // Interleave V and U planes into the NV21 chroma area
            for (int row = 0; row < actualUvHeight; row++) {
                for (int col = 0; col < actualUvWidth; col++) {
                    // Each chroma sample takes two bytes in its output row; with width 4, row 1
                    // and col 1 land at ySize + 4 + 2.
                    int nv21Index = ySize + (row * width + col * 2);
                    // V goes in the first byte of each pair and U in the second, the NV21 order.
                    nv21[nv21Index + 1] =
                            uBuffer.get(row * uStride + col);
                    nv21[nv21Index] =
                            vBuffer.get(row * vStride + col);
                }
            }
            // Released only after every plane read, since the plane ByteBuffers belong to this
            // I420 buffer.
            i420Buffer.release();
        }

        YuvImage yuvImage = new YuvImage(
                nv21,
                ImageFormat.NV21,
                width,
                height,
                null
        );
        ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
        // Quality 100 keeps JPEG loss to a minimum before the image is decoded and re-encoded.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, jpegOutputStream);

        byte[] imageBytes = jpegOutputStream.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

        // Rotation is in degrees; 90 or 270 swaps the width and height of the rotated bitmap.
        int rotation = videoFrame.getRotation();
        // Rotate the bitmap if necessary
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
