/*
 * Callback for a click on a view, receiving the view and an int with it.
 */
package app.jalromex.core;

import android.view.View;

public interface ViewClickListener {
    void onViewClick(View view, int i);
}
