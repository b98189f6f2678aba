package app.jalromex.core;

import java.util.TimerTask;

/**
 * Timer task which is called for each capture frame.
 */
public final class DummyCaptureTimerTask extends TimerTask
{
    /**
     * Capturer reference.
     */
    public final DummyVideoCapturer capturer;

    /**
     * Creates the task.
     */
    public DummyCaptureTimerTask(final DummyVideoCapturer capturer)
    {
        this.capturer = capturer;
    }

    @Override
    public void run()
    {
        // Runs on the Timer's background thread, not the main thread, so onCaptureTick must allow
        // for that.
        capturer.onCaptureTick();
    }
}
