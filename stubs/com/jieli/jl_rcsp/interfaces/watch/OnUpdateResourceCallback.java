// Stand-in for OnUpdateResourceCallback of the JieLi RCSP SDK (a device SDK that no registry serves).
package com.jieli.jl_rcsp.interfaces.watch;

public interface OnUpdateResourceCallback {
    void onStart(String filePath, int totalFile);

    void onProgress(int index, String filePath, float progress);

    /** otaFilePath is set when the package also needs a firmware update. */
    void onStop(String otaFilePath);

    void onError(int code, String message);
}
