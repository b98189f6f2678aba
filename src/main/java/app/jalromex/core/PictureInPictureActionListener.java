package app.jalromex.core;

/**
 * Callback receiving an integer value.
 */
public interface PictureInPictureActionListener
{
    /**
     * Called with the new value.
     * @param value new value
     */
    void onChanged(int value);
}
