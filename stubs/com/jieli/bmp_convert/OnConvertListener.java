// Stand-in for OnConvertListener of JieLi's bitmap converter (a device SDK that no registry serves).
package com.jieli.bmp_convert;

public interface OnConvertListener {
    void onStart(String filePath);

    void onStop(boolean isSuccess, String message);
}
