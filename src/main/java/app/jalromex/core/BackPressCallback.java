/*
 * Intercepts every system back press, because the callback is created enabled, and forwards it to
 * ASTEventManager's eventHandler when one is set; with no handler the press is consumed and
 * nothing else happens.
 */
package app.jalromex.core;

import androidx.activity.OnBackPressedCallback;

import io.jalromex.util.log.LogService;

public final class BackPressCallback extends OnBackPressedCallback
{
    public BackPressCallback()
    {
        super(true);
    }

    @Override
    public void handleOnBackPressed()
    {
        LogService.debug("ASTCordovaActivity", "onBackPressed");
        final ASTEventManager instance;
        instance = ASTEventManager.getInstance();
        if(instance.eventHandler != null)
        {
            final String message = "sending ON_BACK_PRESSED event";
            LogService.debug("ASTEventManager", message);
            instance.eventHandler.onBackPressed();
        }
    }
}
