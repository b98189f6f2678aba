package app.jalromex.core;

import org.json.JSONObject;

/**
 * Capable of handling raw-JSON signals.
 */
public interface JsonSignalHandler {
    /**
     * Raw JSON is ignored by default, so implementers override this only when they need it.
     */
    default void onJsonReceived(final JSONObject jsonObject) {
        // no-op
    }
}
