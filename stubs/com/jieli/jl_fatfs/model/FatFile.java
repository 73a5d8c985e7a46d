// Stand-in for FatFile of the JieLi FAT file SDK (a device SDK that no registry serves): a file on the watch.
package com.jieli.jl_fatfs.model;

public class FatFile {
    private final String path;

    public FatFile(String path) {
        this.path = path;
    }

    public String getPath() { return path; }
}
