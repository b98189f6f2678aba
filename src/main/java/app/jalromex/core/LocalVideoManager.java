/*
 * Holds the single local video track and its state, and disposes the track once. dispose does
 * nothing when there is no track or the state is already UNINITIALIZED; otherwise it marks the
 * state, disposes the track and clears the reference.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import org.webrtc.VideoTrack;

public final class LocalVideoManager {

   private static final String TAG = "LocalVideoManager";
   private static final int UNINITIALIZED = 1;
   private static final int RUNNING = 2;
   public static LocalVideoManager instance;

   public int state;
   public VideoTrack track;

   /**
    * Lazy creation without locking; concurrent first calls may each create an instance.
    */
   public static LocalVideoManager getInstance() {
      if (instance == null) {
         instance = new LocalVideoManager();
      }
      return instance;
   }

   public void dispose() {
      // A new instance has state 0, which matches neither constant and is logged as null; dispose
      // still goes ahead in that case when a track is set.
      LogService.debug(TAG, "dispose state: " + (state == UNINITIALIZED ? "UNINITIALIZED" : state == RUNNING ? "RUNNING" : "null") + " track: " + track);
      if (track == null) {
         return;
      }

      if (state == UNINITIALIZED) {
         return;
      }

      // The state is changed before the track is disposed, so a repeated call returns early.
      state = UNINITIALIZED;
      track.dispose();
      track = null;
   }


}
