// Stand-in for DeviceInfo of the JieLi RCSP SDK (a device SDK that no registry serves).
package com.jieli.jl_rcsp.model.device;

public class DeviceInfo {
    private final int sdkType;

    public DeviceInfo(int sdkType) {
        this.sdkType = sdkType;
    }

    public int getSdkType() { return sdkType; }

    @Override
    public String toString() { return "DeviceInfo{sdkType=" + sdkType + "}"; }
}
