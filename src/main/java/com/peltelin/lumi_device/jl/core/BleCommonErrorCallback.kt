/*
 * Failure reports: BlePeripheral calls onError when connect permission is missing and onTimeout
 * when a connect attempt times out.
 */
package com.peltelin.lumi_device.jl.core

interface BleCommonErrorCallback {
    fun onError(error: String)

    fun onTimeout()
}
