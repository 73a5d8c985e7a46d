// Stand-in for WatchOpImpl of the JieLi RCSP SDK (the watch operations; a device SDK that no registry
// serves). It talks to the device through sendDataToDevice and hears it through
// notifyReceiveDeviceData, in the frames of com.jieli.StandInWire: files go over in blocks, a dial or
// background is selected by its path on the device, a message is pushed; each result is the
// device's answer.
package com.jieli.jl_rcsp.impl;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import com.jieli.StandInWire;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;
import com.jieli.jl_fatfs.model.FatFile;
import com.jieli.jl_fatfs.utils.FatUtil;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;
import com.jieli.jl_rcsp.model.NotificationMsg;
import com.jieli.jl_rcsp.model.WatchConfigure;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.device.DeviceInfo;

public abstract class WatchOpImpl {
    private static final String TAG = "WatchOpImpl";
    public static final int ERR_FILE = 1;
    public static final int ERR_SEND = 2;

    private final StandInWire.Exchange exchange =
            new StandInWire.Exchange(frame -> sendDataToDevice(getConnectedDevice(), frame));
    private final DeviceInfo deviceInfo = new DeviceInfo(0);

    public WatchOpImpl(int func) {}

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    /** status: 0 disconnected, 1 connected, 2 failed, 3 connecting. */
    public void notifyBtDeviceConnection(BluetoothDevice device, int status) {
        Log.d(TAG, "device " + (device == null ? null : device.getAddress()) + " connection " + status);
    }

    public void notifyReceiveDeviceData(BluetoothDevice device, byte[] data) {
        exchange.receive(data);
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** The stand-in watch has no dial expand info. */
    public WatchConfigure getWatchConfigure(BluetoothDevice device) {
        return new WatchConfigure(new WatchConfigure.FunctionOption(false), null);
    }

    public void pushMessageInfo(NotificationMsg msg, OnWatchOpCallback<Boolean> callback) {
        String text = msg.getAppName() + "\n" + msg.getTitle() + "\n" + msg.getContent();
        if (!exchange.request(StandInWire.MESSAGE, text, answer -> {
            if (StandInWire.status(answer) == 0) callback.onSuccess(true);
            else callback.onFailed(new BaseError(StandInWire.status(answer), "message refused"));
        })) {
            callback.onFailed(new BaseError(ERR_SEND, "message not sent"));
        }
    }

    /** resultCode 0 when the device has stored the file. */
    public void createWatchFile(String path, boolean noNeedCheck, OnFatFileProgressListener listener) {
        byte[] data = StandInWire.readFile(path);
        if (data == null) {
            listener.onStop(ERR_FILE);
            return;
        }
        listener.onStart(path);
        if (!exchange.sendFile(FatUtil.getFatFilePath(path), data, listener::onProgress,
                answer -> listener.onStop(StandInWire.status(answer)))) {
            listener.onStop(ERR_SEND);
        }
    }

    public void setCurrentWatchInfo(String fatPath, OnWatchOpCallback<FatFile> callback) {
        select(StandInWire.SELECT_DIAL, fatPath, callback);
    }

    public void enableCustomWatchBg(String fatPath, OnWatchOpCallback<FatFile> callback) {
        select(StandInWire.SELECT_BACKGROUND, fatPath, callback);
    }

    /** The package goes over as one file; onStop with no OTA path means it is applied. */
    public void updateWatchResource(String path, OnUpdateResourceCallback callback) {
        byte[] data = StandInWire.readFile(path);
        if (data == null) {
            callback.onError(ERR_FILE, "file missing or empty: " + path);
            return;
        }
        callback.onStart(path, 1);
        if (!exchange.sendFile(FatUtil.getFatFilePath(path), data, percent -> callback.onProgress(0, path, percent),
                answer -> {
                    if (StandInWire.status(answer) == 0) callback.onStop(null);
                    else callback.onError(StandInWire.status(answer), "device refused the package");
                })) {
            callback.onError(ERR_SEND, "package not sent");
        }
    }

    private void select(int op, String fatPath, OnWatchOpCallback<FatFile> callback) {
        if (!exchange.request(op, fatPath, answer -> {
            if (StandInWire.status(answer) == 0) callback.onSuccess(new FatFile(fatPath));
            else callback.onFailed(new BaseError(StandInWire.status(answer), "no such file on the device: " + fatPath));
        })) {
            callback.onFailed(new BaseError(ERR_SEND, "request not sent"));
        }
    }
}
