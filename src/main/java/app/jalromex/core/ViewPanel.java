/*
 * A plain holder for a panel view, four resource ids and an activity callback, all set from
 * outside; the constructor ignores its context.
 */
package app.jalromex.core;

import android.content.Context;
import android.view.View;

public final class ViewPanel
{

	public View panelView;
	public int positiveButtonResId;
	public int negativeButtonResId;
	public int titleResId;
	public int descriptionResId;
	public ActivityCallback listener;

	public ViewPanel(Context context) {}

}
