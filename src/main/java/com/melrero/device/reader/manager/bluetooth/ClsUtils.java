/*
 * Calls the hidden setPin method of a Bluetooth device by reflection, passing the PIN's
 * default-charset bytes, and returns its boolean result.
 */
package com.melrero.device.reader.manager.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 通过反射调用蓝牙设备的配对方法
 */
public class ClsUtils {

    /** 配对时自动填入 PIN 码 */
    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, pin.getBytes());
    }
}
