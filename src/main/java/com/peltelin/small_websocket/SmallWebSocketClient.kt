package com.peltelin.small_websocket

/**
 * Shared log tag for this file, private to it.
 */
private const val TAG = "SmallWebSocketClient"
