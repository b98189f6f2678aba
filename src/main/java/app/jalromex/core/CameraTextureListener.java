/*
 * Ties the preview TextureView's surface lifecycle to the camera. When the surface appears, the
 * camera is opened at that size for the facing the activity has chosen. A size change recomputes
 * the preview transform. When the surface is destroyed, the camera is closed.
 */
package app.jalromex.core;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import io.jalromex.presentation.view.activity.CameraActivity;
import io.jalromex.util.log.LogService;

public final class CameraTextureListener implements TextureView.SurfaceTextureListener {
   private static final String TAG = "CameraActivity";

   public final CameraActivity activity;

   public CameraTextureListener(CameraActivity activity) {this.activity = activity;}

   @Override
   public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
      LogService.debug(TAG, "onSurfaceTextureAvailable");
      // The camera id is looked up at this point from cameraFacing, so a facing changed before the
      // surface exists takes effect here.
      activity.openCamera2(width, height, activity.getCameraId(activity.cameraFacing));
   }

   @Override
   public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
      LogService.debug(TAG, "onSurfaceTextureSizeChanged");
      activity.configureTransform(width, height);
   }

   @Override
   public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
      LogService.debug(TAG, "onSurfaceTextureDestroyed");
      activity.closeCamera();
      // Returning true tells the TextureView it may release the SurfaceTexture itself, since
      // nothing renders to it after the camera is closed.
      return true;
   }

   @Override
   public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
