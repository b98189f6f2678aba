package io.jalromex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The example device's PendingIntent (HostDevice registers it): a broadcast PendingIntent asked for again with
 * FLAG_UPDATE_CURRENT takes the new intent's extras in place of its own, as on Android. Robolectric's keeps the
 * old ones when the new intent has none (it clears a copy of them).
 */
@Implements(PendingIntent.class)
public class DevicePendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        PendingIntent pending = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
        if (pending != null && (flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
            shadowOf(pending).getSavedIntent().replaceExtras(intent.getExtras());
        }
        return pending;
    }
}
