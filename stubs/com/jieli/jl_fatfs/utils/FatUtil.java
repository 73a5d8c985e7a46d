// Stand-in for FatUtil of the JieLi FAT file SDK (a device SDK that no registry serves): a local file
// goes to the root of the watch's file system under its own name.
package com.jieli.jl_fatfs.utils;

import java.io.File;

public final class FatUtil {
    private FatUtil() {}

    public static String getFatFilePath(String localPath) {
        return "/" + new File(localPath).getName();
    }
}
