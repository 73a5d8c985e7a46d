/*
 * Checks the Supabase auth plugin over ExampleHost's channel against a local auth server. It
 * covers email and phone one-time-code sign-in, session restore with refresh, sign-out, argument
 * checks, and TokenSnapshot's expiry margin. One server runs for the whole class. Before each test
 * the Android keystore provider is installed, plugins are attached and initialize must succeed
 * with that server's URL. The server exposes the last code and refresh token it issued, which
 * tests feed back as a user would.
 */
package com.peltelin.supabase_auth

import com.peltelin.example.ExampleHost
import com.peltelin.stubs.AndroidKeyStoreProvider
import com.peltelin.stubs.SupabaseAuthServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SupabaseAuthTest {
    companion object {
        // SupabaseAuthManager is one object per process and keeps the first URL it is given, so one
        // stand-in serves every test here.
        private lateinit var server: SupabaseAuthServer

        @JvmStatic @BeforeClass
        fun startServer() { server = SupabaseAuthServer().start() }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    private val host = ExampleHost(out = {})

    @Before
    fun attach() {
        AndroidKeyStoreProvider.install()
        host.attachAll()
        assertEquals("success", call("initialize", mapOf("supabaseUrl" to server.url, "supabaseAnonKey" to "anon")).kind)
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call("com.peltelin.supabase_auth", method, args)

    @Test
    fun signInThroughTheChannel() {
        assertEquals(true, call("sendEmailOtp", mapOf("email" to "ann@example.com")).value)
        val token = call("verifyEmailOtp", mapOf("email" to "ann@example.com", "token" to server.lastCode)).value as String
        assertEquals(token, call("getAuthToken").value)

        val refreshToken = server.lastRefreshToken
        // A session whose token expired long ago (expiresAt 1) but with a real refresh token.
        // getAuthToken must refresh, giving a new access token, and the server issues a new
        // refresh token.
        call("setSession", mapOf("accessToken" to "expired", "refreshToken" to refreshToken, "expiresAt" to 1))
        val refreshed = call("getAuthToken").value as String
        assertNotEquals("expired", refreshed)
        assertNotEquals(refreshToken, server.lastRefreshToken)
        // Calling the manager directly gives the same token as the channel, so both use the one
        // refreshed session.
        assertEquals(refreshed, runBlocking { SupabaseAuthManager.getValidToken() })

        assertEquals("success", call("signOut").kind)
        assertNull(call("getAuthToken").value)
    }

    @Test
    fun wrongCodeGivesNull() {
        call("sendEmailOtp", mapOf("email" to "bob@example.com"))
        // Adds one modulo a million and pads to six digits, so the code always differs from the
        // real one but keeps its format: 999999 becomes 000000.
        val wrong = "%06d".format((server.lastCode!!.toInt() + 1) % 1_000_000)
        val reply = call("verifyEmailOtp", mapOf("email" to "bob@example.com", "token" to wrong))
        // A wrong code is not a channel error. The call succeeds with a null value.
        assertEquals("success", reply.kind)
        assertNull(reply.value)
    }

    @Test
    fun phonePathSignsIn() {
        // With createUser false the call answers false for this number; the default lets it
        // through.
        assertEquals(false, call("sendPhoneOtp", mapOf("phone" to "+8613900000001", "createUser" to false)).value)
        assertEquals(true, call("sendPhoneOtp", mapOf("phone" to "+8613900000001")).value)
        val token = call("verifyPhoneOtp", mapOf("phone" to "+8613900000001", "token" to server.lastCode)).value
        assertNotNull(token)
        assertEquals(token, call("getAuthToken").value)
    }

    @Test
    fun initializeWithBlankUrlIsInvalid() {
        // A blank URL is refused with code invalid_args, even though a valid initialize already
        // ran in attach.
        assertEquals("invalid_args", call("initialize", mapOf("supabaseUrl" to " ", "supabaseAnonKey" to "anon")).code)
    }

    @Test
    fun setSessionTakesExpiryFromTheJwt() {
        // exp one second after the epoch: expired, and with no refresh token there is nothing to give.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":1}""".toByteArray())
        // The token is three dot-separated segments with the payload in the middle. No expiresAt
        // is passed here.
        assertEquals(true, call("setSession", mapOf("accessToken" to "e30.$payload.sig")).value)
        assertNull(call("getAuthToken").value)
    }

    @Test
    fun snapshotExpiresSixtySecondsEarly() {
        // A snapshot is valid only before expiresAt minus 60: 1000 − 60 = 940, so 939 passes and
        // 940 fails. An empty token fails even at time 0.
        assertTrue(TokenSnapshot("a", null, 1000).isValid(939))
        assertFalse(TokenSnapshot("a", null, 1000).isValid(940))
        assertFalse(TokenSnapshot("", null, 1000).isValid(0))
    }
}
