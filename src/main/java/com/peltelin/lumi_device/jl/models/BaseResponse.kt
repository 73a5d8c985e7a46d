/*
 * Generic result carrying a status code, a message and a typed payload.
 */
package com.peltelin.lumi_device.jl.models

data class BaseResponse<T>(val code: Int,
                           val message: String,
                           val data: T)

/**
 * Builds a response with a null payload.
 */
fun BaseResponse(code: Int, message: String): BaseResponse<Any?> = BaseResponse(code, message, null)
