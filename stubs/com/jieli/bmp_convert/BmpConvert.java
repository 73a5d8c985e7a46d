// Stand-in for BmpConvert of JieLi's bitmap converter (a native device SDK that no registry serves):
// the stand-in watch shows the picture as it is, so the conversion copies the file.
package com.jieli.bmp_convert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class BmpConvert {
    public void bitmapConvert(int type, String inPath, String outPath, OnConvertListener listener) {
        listener.onStart(inPath);
        try {
            Files.copy(new File(inPath).toPath(), new File(outPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            listener.onStop(true, outPath);
        } catch (IOException e) {
            listener.onStop(false, "convert failed: " + e.getMessage());
        }
    }
}
