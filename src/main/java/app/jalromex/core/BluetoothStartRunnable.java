/*
 * Wraps BluetoothDeviceManager.startBluetooth for one manager as a Runnable, so the start can be
 * scheduled wherever a Runnable is accepted.
 */
package app.jalromex.core;

public final class BluetoothStartRunnable implements Runnable {
    public final BluetoothDeviceManager manager;

    public BluetoothStartRunnable(BluetoothDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        BluetoothDeviceManager.startBluetooth(this.manager);
    }
}
