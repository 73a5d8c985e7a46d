// Stand-in for JL_Log of the JieLi RCSP SDK (a device SDK that no registry serves): logs to android.util.Log.
package com.jieli.jl_rcsp.util;

import android.util.Log;

public final class JL_Log {
    private JL_Log() {}

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
