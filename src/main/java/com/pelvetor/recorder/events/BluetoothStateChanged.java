/*
 * Event carrying a Bluetooth state; RecordingFragment subscribes on the main thread and repaints
 * its Bluetooth button.
 */
package com.pelvetor.recorder.events;

import com.pelvetor.recorder.recorder.Bluetooth;

public class BluetoothStateChanged {
    public final Bluetooth.BluetoothState state;

    public BluetoothStateChanged(final Bluetooth.BluetoothState state) {
        this.state = state;
    }
}
