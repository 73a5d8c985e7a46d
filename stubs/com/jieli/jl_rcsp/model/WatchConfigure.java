// Stand-in for WatchConfigure of the JieLi RCSP SDK (a device SDK that no registry serves): what the
// watch supports, and its dial's shape when it supports dial expand info.
package com.jieli.jl_rcsp.model;

import com.jieli.jl_rcsp.model.device.settings.v0.DialExpandInfo;

public class WatchConfigure {
    public static class FunctionOption {
        private final boolean supportDialExpandInfo;

        public FunctionOption(boolean supportDialExpandInfo) {
            this.supportDialExpandInfo = supportDialExpandInfo;
        }

        public boolean isSupportDialExpandInfo() { return supportDialExpandInfo; }
    }

    private final FunctionOption functionOption;
    private final DialExpandInfo dialExpandInfo;

    public WatchConfigure(FunctionOption functionOption, DialExpandInfo dialExpandInfo) {
        this.functionOption = functionOption;
        this.dialExpandInfo = dialExpandInfo;
    }

    public FunctionOption getFunctionOption() { return functionOption; }

    public DialExpandInfo getDialExpandInfo() { return dialExpandInfo; }
}
