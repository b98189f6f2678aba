/*
 * Lazily creates one process-wide WebRTC EglBase and hands out its context, trying EGL 1.4 first
 * and falling back to EGL 1.0.
 */
package app.jalromex.core;

import android.util.Log;

import org.webrtc.EglBase;

public abstract class EglUtils
{

	public static EglBase sharedEglBase;

	public static EglBase.Context getSharedEglContext() {
		// Locking on the class makes creation happen at most once even when several threads ask
		// together.
		synchronized (EglUtils.class) {
			if (sharedEglBase == null) {
				final int[] configAttributes = EglBase.CONFIG_PLAIN;
				EglBase eglBase = null;
				RuntimeException error = null;
				try {
					eglBase = EglBase.createEgl14(configAttributes);
				} catch (RuntimeException e) {
					error = e;
				}
				if (eglBase == null) {
					try {
						eglBase = EglBase.createEgl10(configAttributes);
						error = null;
					} catch (RuntimeException e) {
						error = e;
					}
				}
				// If both attempts throw, nothing is cached, so the next call tries again and
				// callers get null meanwhile.
				if (error != null)
					Log.e("EglUtils", "Failed to create EglBase", error);
				else
					sharedEglBase = eglBase;
			}
			return (sharedEglBase != null) ? sharedEglBase.getEglBaseContext() : null;
		}
	}

}
