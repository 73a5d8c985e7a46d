// Stand-in for BaseError of the JieLi OTA SDK (a device SDK that no registry serves).
package com.jieli.jl_bt_ota.model.base;

public class BaseError {
    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
