package com.peltelin.small_websocket

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The one OkHttpClient of this package, shared by the connect endpoint call and the websocket.
 */
internal object HttpClientHolder {
    /**
     * A zero read timeout switches the read timeout off, so a quiet websocket is not dropped;
     * 30-second pings keep checking the link.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }
}
