/*
 * Saves the meeting result when needed, then posts itself again on the view model's handler,
 * repeating every 10 seconds until removed from that handler.
 */
package app.jalromex.core;

public final class PeriodicRefreshTask implements Runnable {
    public final CallViewModel viewModel;

    public PeriodicRefreshTask(CallViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void run() {
        viewModel.saveMeetingResultIfNeeded();
        viewModel.handler.postDelayed(this, 10000);
    }
}
