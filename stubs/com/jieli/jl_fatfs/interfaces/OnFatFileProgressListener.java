// Stand-in for OnFatFileProgressListener of the JieLi FAT file SDK (a device SDK that no registry serves).
package com.jieli.jl_fatfs.interfaces;

public interface OnFatFileProgressListener {
    void onStart(String filePath);

    void onProgress(float progress);

    /** resultCode 0 means the file is on the device. */
    void onStop(int resultCode);
}
