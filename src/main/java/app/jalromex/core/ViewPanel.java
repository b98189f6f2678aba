package app.jalromex.core;

import android.content.Context;
import android.view.View;

public final class ViewPanel
{

	public View panelView;
	public int width;
	public int height;
	public int anchorX;
	public int anchorY;
	public ActivityCallback callEvents;

	/**
	 * The context is ignored; every field starts null or zero until assigned.
	 */
	public ViewPanel(Context context) {}

}
