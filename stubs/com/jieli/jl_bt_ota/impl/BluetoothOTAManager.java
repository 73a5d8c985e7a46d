// Stand-in for BluetoothOTAManager of the JieLi OTA SDK (a device SDK that no registry serves). It
// talks to the device through sendDataToDevice and hears it through onReceiveDeviceData, in the frames
// of com.jieli.StandInWire: startOTA sends the configured firmware file as blocks and is done when the
// device has stored it; queryMandatoryUpdate asks the device whether it needs a forced update.
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import com.jieli.StandInWire;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Requests share one Exchange keyed by op, so a second queryMandatoryUpdate or startOTA sent
 * before the device answers replaces the first callback, which then never hears back. startOTA
 * needs a firmware path set through configure first, or it reports ERR_FILE. isOTA is true from
 * onStartOTA until the device answers FILE_END or a send fails.
 */
public abstract class BluetoothOTAManager {
    public static final int ERR_NO_UPDATE = 1;
    public static final int ERR_FILE = 2;
    public static final int ERR_SEND = 3;

    private final List<BtEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private final StandInWire.Exchange exchange =
            new StandInWire.Exchange(frame -> sendDataToDevice(getConnectedDevice(), frame));
    private BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private volatile boolean ota;

    public BluetoothOTAManager(Context context) {}

    public abstract BluetoothDevice getConnectedDevice();

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) {
        option = configure;
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        callbacks.add(callback);
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        for (BtEventCallback callback : callbacks) callback.onConnection(device, status);
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        exchange.receive(data);
    }

    /** True while an upgrade runs. */
    public boolean isOTA() {
        return ota;
    }

    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        if (!exchange.request(StandInWire.QUERY_UPDATE, new byte[0], answer -> {
            if (StandInWire.status(answer) > 0) callback.onSuccess(new TargetInfoResponse());
            else callback.onError(new BaseError(ERR_NO_UPDATE, "no mandatory update"));
        })) {
            callback.onError(new BaseError(ERR_SEND, "device not connected"));
        }
    }

    public void startOTA(IUpgradeCallback callback) {
        String path = option.getFirmwareFilePath();
        byte[] firmware = path == null ? null : StandInWire.readFile(path);
        if (firmware == null) {
            callback.onError(new BaseError(ERR_FILE, "firmware file missing or empty: " + path));
            return;
        }
        ota = true;
        callback.onStartOTA();
        if (!exchange.sendFile(StandInWire.FIRMWARE, firmware, percent -> callback.onProgress(0, percent), answer -> {
            ota = false;
            if (StandInWire.status(answer) == 0) callback.onStopOTA();
            else callback.onError(new BaseError(StandInWire.status(answer), "device refused the firmware"));
        })) {
            ota = false;
            callback.onError(new BaseError(ERR_SEND, "firmware not sent"));
        }
    }
}
