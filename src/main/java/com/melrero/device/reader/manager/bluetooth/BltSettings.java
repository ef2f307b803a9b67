/*
 * Runs the device's Bluetooth side as a singleton. It turns the adapter on, names it, and opens an
 * encrypted RFCOMM server socket for a fixed service UUID. It then makes the adapter connectable
 * and discoverable and passes each accepted socket to the registered HandlerBluetooth. A
 * high-priority broadcast receiver, registered in the constructor, answers pairing requests with a
 * fixed PIN. The background accept loop shares keepAccept and btServerSocket with
 * disableBleDevice, which clears the flag and closes the socket to stop it. setContext must come
 * before getInstance.
 */
package com.melrero.device.reader.manager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.IOException;
import java.util.UUID;

public class BltSettings {
    private static BltSettings instance;
    private static Context context;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothServerSocket btServerSocket = null;
    /**
     * Used both as the adapter's visible name and as the service record name, applied each time
     * the accept thread starts listening.
     */
    public static String BLT_NAME = "GX-UHF-Reader";
    /**
     * PIN given to every device that asks to pair and is not yet bonded.
     */
    private static String BLT_PWD = "0000";
    /**
     * Clients must connect to this same UUID to reach the server socket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * When this is null, incoming sockets are closed at once instead of being handed over.
     */
    private HandlerBluetooth connCallback = null;

    /**
     * Returns null until setContext has supplied a context, because the constructor reads it.
     */
    public static BltSettings getInstance() {
        if (instance == null && context != null) {
            synchronized (BltSettings.class) {
                if (instance == null && context != null)
                    instance = new BltSettings();
            }
        }
        return instance;
    }

    public static void setContext(Context _context) {
        context = _context;
    }

    /**
     * If the Bluetooth service is missing or any call throws, mBluetoothAdapter stays null and the
     * receiver is not registered. The later methods check the adapter for null.
     */
    public BltSettings() {
        try {
            if (bluetoothManager == null)
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
                registerReceiver();
            }
        } catch (Exception ex) {

        }
    }

    public HandlerBluetooth getConnCallback() {
        return connCallback;
    }

    public void setConnCallback(HandlerBluetooth connCallback) {
        this.connCallback = connCallback;
    }

    /**
     * 注册蓝牙扫描接受器
     */
    public void registerReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Priority 1000 puts this receiver early in the ordered pairing broadcast, so it can abort
        // the broadcast before lower-priority receivers see it.
        intent.setPriority(1000);
        context.registerReceiver(searchDevices, intent);
    }

    public void unregisterReceiver() {
        // Android throws IllegalArgumentException here if the receiver was never registered, for
        // example when the constructor failed.
        context.unregisterReceiver(searchDevices);
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
    }

    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();
            Object[] lstName = b.keySet().toArray();
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {//found devices
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {//start pair
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        // For a device not yet bonded, the broadcast is aborted so later receivers
                        // don't get it. The fixed PIN is then set and pairing is confirmed. Any
                        // exception is ignored.
                        abortBroadcast();
                        ClsUtils.setPin(btDevice.getClass(), btDevice, BLT_PWD);
                        btDevice.setPairingConfirmation(true);
                    }
                } catch (Exception e) {

                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {//pair change
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        break;
                }
            }
        }
    };

    /**
     * 打开蓝牙设备
     */
    public void enableBleDevice() {
        try {
            if (mBluetoothAdapter != null) {
                // The accept thread is started only when enable() reports success. The adapter may
                // not be on yet at that point, so startAccept polls isEnabled.
                boolean enableRt = mBluetoothAdapter.enable();
                if (!enableRt) {
                    GxwlLog.e("打开蓝牙失败.");
                } else {
                    startAccept();
                }
            } else {
                GxwlLog.e("设备不支持蓝牙.");
            }
        } catch (Exception ex) {
            GxwlLog.e("[bluetooth] " + ex.getMessage());
        }
    }

    /**
     * 关闭蓝牙设备
     */
    public void disableBleDevice() {
        // Clearing the flag before closing the socket makes a blocked accept() return with an
        // error, and the loop then ends after its current pass.
        keepAccept = false;
        if (btServerSocket != null) {
            try {
                btServerSocket.close();
            } catch (Exception ex) {
            }
        }
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Prevents a second accept thread from starting and serves as that thread's stop signal.
     */
    private boolean keepAccept = false;

    private void startAccept() {
        if (!keepAccept) {
            keepAccept = true;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        int retryCount = 0;
                        // Each pass sleeps 100 ms. A pass where the adapter is on but listening
                        // returned null adds 2 to the count. If the adapter never comes on, the
                        // count reaches 121 after about 12 s and the loop ends.
                        while (retryCount <= 120 && keepAccept) {
                            if (mBluetoothAdapter.isEnabled()) {
                                mBluetoothAdapter.setName(BLT_NAME);
                                btServerSocket = mBluetoothAdapter.listenUsingEncryptedRfcommWithServiceRecord(BLT_NAME, MY_UUID);
                                if (btServerSocket != null) break;
                                retryCount++;
                            }
                            Thread.sleep(100);
                            retryCount++;
                        }
                        // A count of 121 throws, logs the adapter state and clears keepAccept. A
                        // successful listen breaks out at a lower count and carries on to the
                        // scan-mode setup.
                        if (retryCount > 100)
                            throw new Exception("打开蓝牙失败 isEnabled return false. state[" + mBluetoothAdapter.getState() + "]");
                        // A zero discoverable timeout is set before switching to
                        // connectable-and-discoverable mode and starting discovery.
                        mBluetoothAdapter.setDiscoverableTimeout(java.time.Duration.ZERO);
                        mBluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                        mBluetoothAdapter.startDiscovery();
                    } catch (Exception ex) {
                        GxwlLog.e("[bluetooth] " + ex.getMessage());
                        keepAccept = false;
                        return;
                    }
                    while (keepAccept) {
                        try {
                            //这是一个阻塞的方法，直到有蓝牙连接进来，才会返回，否则一直不会结束
                            BluetoothSocket socket = btServerSocket.accept();
                            if (socket != null) {
                                // With a callback registered, the socket passes to it; without
                                // one, the socket is closed straight away. Either way the remote
                                // device name is logged.
                                if (connCallback == null)
                                    socket.close();
                                else
                                    connCallback.connected(socket);
                                GxwlLog.i("收到新的蓝牙连接:" + socket.getRemoteDevice().getName());
                            }
                        } catch (IOException ioException) {
                            // After an IOException the server socket is closed and a new one is
                            // opened, with a 100 ms pause, so the loop keeps serving. Failures
                            // here are ignored and the next pass tries again.
                            try {
                                btServerSocket.close();
                                btServerSocket = mBluetoothAdapter.listenUsingEncryptedRfcommWithServiceRecord(BLT_NAME, MY_UUID);
                                Thread.sleep(100);
                            } catch (Exception exinner) {
                            }
                        } catch (Exception ex) {
                            // Other errors wait 1 s before retrying, but only while the loop is
                            // still meant to run.
                            if (keepAccept)
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception exinner) {
                                }
                        }
                    }
                    // Leaves the flag false once the loop exits, so a later startAccept can launch
                    // a new thread.
                    keepAccept = false;
                }
            });
        }
    }

    /**
     * 扫描周边蓝牙设备
     *
     * @return
     */
    private boolean startSearthBltDevice() {
        // Turning the adapter on here can also start the accept thread. Any discovery already
        // running is cancelled before a new one starts.
        enableBleDevice();
        if (mBluetoothAdapter.isDiscovering()) {
            stopSearthBltDevice();
        }
        GxwlLog.i("[bluetooth] 本机蓝牙地址：" + mBluetoothAdapter.getAddress());
        mBluetoothAdapter.startDiscovery();
        return true;
    }

    /**
     * 停止扫描周边蓝牙设备
     *
     * @return
     */
    public boolean stopSearthBltDevice() {
        // Returns false when there is no adapter; otherwise returns cancelDiscovery's own result.
        return mBluetoothAdapter != null ? mBluetoothAdapter.cancelDiscovery() : false;
    }
}
