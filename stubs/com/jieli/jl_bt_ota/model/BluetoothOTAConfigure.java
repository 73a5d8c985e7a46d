// Stand-in for BluetoothOTAConfigure of the JieLi OTA SDK (a device SDK that no registry serves).
package com.jieli.jl_bt_ota.model;

/**
 * Holds settings only; of them, BluetoothOTAManager in this stub reads just the firmware file path
 * in startOTA, and the rest are stored.
 */
public class BluetoothOTAConfigure {
    private int priority;
    private boolean useReconnect;
    private boolean useAuthDevice;
    private int mtu = 20;
    private boolean needChangeMtu;
    private boolean useJLServer;
    private String firmwareFilePath;

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public boolean isUseReconnect() { return useReconnect; }

    public void setUseReconnect(boolean useReconnect) { this.useReconnect = useReconnect; }

    public boolean isUseAuthDevice() { return useAuthDevice; }

    public void setUseAuthDevice(boolean useAuthDevice) { this.useAuthDevice = useAuthDevice; }

    public int getMtu() { return mtu; }

    public void setMtu(int mtu) { this.mtu = mtu; }

    public boolean isNeedChangeMtu() { return needChangeMtu; }

    public void setNeedChangeMtu(boolean needChangeMtu) { this.needChangeMtu = needChangeMtu; }

    public boolean isUseJLServer() { return useJLServer; }

    public void setUseJLServer(boolean useJLServer) { this.useJLServer = useJLServer; }

    public String getFirmwareFilePath() { return firmwareFilePath; }

    public void setFirmwareFilePath(String firmwareFilePath) { this.firmwareFilePath = firmwareFilePath; }
}
