/*
 * Callback that receives each Bluetooth socket the accept loop accepts.
 */
package com.melrero.device.reader.manager.bluetooth;

import android.bluetooth.BluetoothSocket;

public interface HandlerBluetooth {
    void connected(BluetoothSocket socket);
}
