// Stand-in for BtEventCallback of the JieLi OTA SDK (a device SDK that no registry serves).
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

public abstract class BtEventCallback {
    /** status: 0 disconnected, 1 connected, 2 failed, 3 connecting. */
    public void onConnection(BluetoothDevice device, int status) {}
}
