package com.peltelin.example

import com.peltelin.stubs.AndroidKeyStoreProvider
import com.peltelin.stubs.SupabaseAuthServer

/**
 * The host's part for supabase_auth: the AndroidKeyStore provider that EncryptedSharedPreferences needs
 * and the auth stand-in on loopback. `${SUPABASE_URL}` is its address; `${OTP}` the last code it sent and
 * `${REFRESH_TOKEN}` the last refresh token it issued, read when a line is replayed.
 */
fun ExampleHost.startSupabaseAuth(): SupabaseAuthServer {
    // Installed before the server starts and before any plugin attaches.
    AndroidKeyStoreProvider.install()
    val server = SupabaseAuthServer().start()
    vars["SUPABASE_URL"] = server.url
    // Providers, not fixed vars: each line reads the server's latest value.
    varProviders["OTP"] = { server.lastCode }
    varProviders["REFRESH_TOKEN"] = { server.lastRefreshToken }
    return server
}
