// Stand-in for RcspAuth of the JieLi RCSP SDK (device authentication; a native device SDK that no
// registry serves). startAuth sends a random challenge through IRcspAuthOp; success is reported when
// the device's answer carrying the same challenge comes back through handleAuthData, failure when
// another answer or none comes within the timeout. Frames: com.jieli.StandInWire.
package com.jieli.jl_rcsp.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import com.jieli.StandInWire;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RcspAuth {
    public interface IRcspAuthOp {
        boolean sendAuthDataToDevice(BluetoothDevice device, byte[] data);
    }

    public interface OnRcspAuthListener {
        void onInitResult(boolean result);

        void onAuthSuccess(BluetoothDevice device);

        void onAuthFailed(BluetoothDevice device, int code, String message);
    }

    public static final int ERR_SEND = 1;
    public static final int ERR_MISMATCH = 2;
    public static final int ERR_TIMEOUT = 3;
    public static final int ERR_STOPPED = 4;
    private static long authTimeout = 5000;

    private final IRcspAuthOp op;
    private final OnRcspAuthListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BluetoothDevice, byte[]> challenges = new HashMap<>();
    private final Map<BluetoothDevice, Runnable> timeouts = new HashMap<>();

    public RcspAuth(IRcspAuthOp op, OnRcspAuthListener listener) {
        this.op = op;
        this.listener = listener;
    }

    public static boolean setAuthTimeout(long timeoutMs) {
        if (timeoutMs <= 0) return false;
        authTimeout = timeoutMs;
        return true;
    }

    public boolean startAuth(BluetoothDevice device) {
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        Runnable timeout = () -> {
            if (finish(device) != null) listener.onAuthFailed(device, ERR_TIMEOUT, "auth timeout");
        };
        synchronized (this) {
            challenges.put(device, challenge);
            timeouts.put(device, timeout);
        }
        handler.postDelayed(timeout, authTimeout);
        if (!op.sendAuthDataToDevice(device, StandInWire.frame(StandInWire.AUTH, challenge))) {
            finish(device);
            listener.onAuthFailed(device, ERR_SEND, "auth request not sent");
            return false;
        }
        return true;
    }

    /** Drops a pending auth; with notifyFailure its listener hears that it failed. */
    public void stopAuth(BluetoothDevice device, boolean notifyFailure) {
        if (finish(device) != null && notifyFailure) listener.onAuthFailed(device, ERR_STOPPED, "auth stopped");
    }

    public void handleAuthData(BluetoothDevice device, byte[] data) {
        byte[] challenge = finish(device);
        if (challenge == null) return;
        if (StandInWire.op(data) == (StandInWire.AUTH | StandInWire.ANSWER)
                && Arrays.equals(StandInWire.payload(data), challenge)) {
            listener.onAuthSuccess(device);
        } else {
            listener.onAuthFailed(device, ERR_MISMATCH, "auth answer does not match");
        }
    }

    private synchronized byte[] finish(BluetoothDevice device) {
        Runnable timeout = timeouts.remove(device);
        if (timeout != null) handler.removeCallbacks(timeout);
        return challenges.remove(device);
    }
}
