package io.jalromex.presentation.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.apache.cordova.CordovaResourceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.jalromex.R;

@RunWith(RobolectricTestRunner.class)
public class ASTCordovaActivityTest {

    /** The Cordova flow's screen: the web view is the container's first child, beside the video area. */
    @Test
    public void webViewStartsInsideTheCallContainer() {
        ASTCordovaActivity activity = Robolectric.buildActivity(ASTCordovaActivity.class).setup().get();

        ViewGroup container = activity.findViewById(R.id.ast_cordova_container);
        assertTrue(container.getChildAt(0) instanceof WebView);
        assertSame(container, activity.findViewById(R.id.video_call_fragment_container).getParent());

        activity.adjustVideoCallLayout();
    }

    /** The start page that ast_config.xml names is shipped, so the screen doesn't close with "Application Error". */
    @Test
    public void startPageIsShipped() throws Exception {
        ASTCordovaActivity activity = Robolectric.buildActivity(ASTCordovaActivity.class).setup().get();

        ViewGroup container = activity.findViewById(R.id.ast_cordova_container);
        String url = shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream page = new CordovaResourceApi(activity, null).openForRead(Uri.parse(url), true).inputStream) {
            assertTrue(page.read() != -1);
        }
    }

    /** A rotation keeps the screen (and its page and call): the video area moves beside the page instead. */
    @Test
    public void rotationKeepsTheScreenAndMovesTheVideo() {
        ActivityController<ASTCordovaActivity> controller = Robolectric.buildActivity(ASTCordovaActivity.class).setup();
        ASTCordovaActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;

        controller.configurationChange(landscape);

        assertSame(activity, controller.get());
        ConstraintLayout.LayoutParams video = (ConstraintLayout.LayoutParams)
                activity.findViewById(R.id.video_call_fragment_container).getLayoutParams();
        assertEquals(R.id.vertical_guideline_90, video.endToEnd);
    }
}
