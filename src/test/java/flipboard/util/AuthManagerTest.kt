/*
 * Runs AuthManager's sign-in, login, single sign-on and log-out flows against a local content
 * server. It checks what the screen hears, the current user, shared preferences and the usage
 * events the server kept. Every flow is handed a Screen, whose await pumps the main looper until
 * onSuccess or onError has been called. The server is made the content URL before each test and
 * stopped after; a test may stop it early to make calls fail.
 */
package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.experiments.Experiments
import com.adjust.sdk.Adjust
import core.app.R
import core.signin.SignInPrefs
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import flipboard.util.AuthManager.SignInMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import okhttp3.OkHttpClient
import standin.ContentServer
import standin.UsageEndpoints

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    /** What a sign-in screen is told. */
    private class Screen : AuthManager.AuthResultListener {
        /**
         * Each stays null until heard, so a null loggedIn means onError came, since onSuccess
         * always sets it.
         */
        var method: SignInMethod? = null
        var loggedIn: Boolean? = null
        var error: String? = null
        var done = false

        override fun onSuccess(method: SignInMethod, loggedIn: Boolean, credentials: AuthManager.Credentials?) {
            this.method = method; this.loggedIn = loggedIn; done = true
        }

        override fun onError(errorMessage: String?) { error = errorMessage; done = true }

        /**
         * Gives up after 5000 ms of wall time; each round runs the main looper's due tasks and
         * sleeps 5 ms, and the assert fails the test rather than return a screen that heard
         * nothing.
         */
        fun await(): Screen {
            val end = System.currentTimeMillis() + 5000
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            assertTrue("the screen heard back", done)
            return this
        }
    }

    private lateinit var server: ContentServer
    /**
     * Read from getInstance on every use, so a manager built later in a test is the one seen.
     */
    private val manager get() = FlipboardManager.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()
    private fun string(id: Int) = app.getString(id)

    /** The usage events of that action the service got (uploads are asynchronous). */
    private fun events(action: String, count: Int = 1): List<Map<*, *>> {
        // Polls up to 100 times, 50 ms apart, about 5 s; with fewer than count matches it still
        // returns them, and a caller's last() on an empty list then throws NoSuchElementException.
        var kept = listOf<Map<*, *>>()
        for (i in 0 until 100) {
            kept = UsageEndpoints.kept(server, "usage_events").map { ContentServer.GSON.fromJson(it, Map::class.java) }
                    .filter { it["event_action"] == action }
            if (kept.size >= count) break
            Thread.sleep(50)
        }
        return kept
    }

    @Before
    fun startServer() {
        server = ContentServer.start(0)
        ServiceConfig.setContentUrl(manager.sharedPreferences, server.url())
    }

    @After
    fun stopServer() = server.stop()

    private fun signIn(email: String, password: String) = Screen().also { AuthManager.signIn(email, password, null, null, it) }.await()
    private fun login(email: String, password: String) = Screen().also { AuthManager.signInWithCredentials(email, password, null, false, it) }.await()
    private fun sso(service: String, token: String, loggedIn: Boolean) = Screen().also { AuthManager.signInWithSsoToken(service, token, null, null, loggedIn, it) }.await()

    /**
     * The first signIn of an unknown email creates the account with loggedIn false; after logout
     * the same credentials sign into that same user id with loggedIn true, and a wrong password
     * gets an error naming the email.
     */
    @Test
    fun signInCreatesAnAccountThenSignsIntoIt() {
        val created = signIn("carol@example.com", "pw")
        assertEquals(SignInMethod.flipboard, created.method)
        assertEquals(false, created.loggedIn)
        val userId = manager.user.userId
        assertNotEquals(Account.ANONYMOUS_ID, userId)

        AuthManager.logOut(true, "settings")
        assertEquals(true, signIn("carol@example.com", "pw").loggedIn)
        assertEquals(userId, manager.user.userId)

        assertEquals("The password for carol@example.com is not right", signIn("carol@example.com", "nope").error)
    }

    @Test
    fun ssoLogsIntoALinkedAccountOrConnectsANewOne() {
        // The last argument is the login flag; in each call here the reported loggedIn matches it:
        // true into existing user "1", false when a new twitter account is connected, whose avatar
        // is stored.
        assertEquals(true, sso("facebook", "fb-token-ann", true).loggedIn)
        assertEquals("1", manager.user.userId)

        assertEquals(false, sso("twitter", "tw-token-bob", false).loggedIn)
        val bob = manager.user.userId
        assertEquals("https://pbs.example.com/tw-bob.png", manager.user.getAccount("twitter").avatarUrl)
        assertEquals(true, sso("twitter", "tw-token-bob", true).loggedIn)
        assertEquals(bob, manager.user.userId)

        assertEquals("The facebook sign-in is not valid; please try again", sso("facebook", "tw-token-bob", true).error)
        // a blank token never reaches the server, which would have named the service
        assertNull(sso("samsung", " ", false).error)
        // Waits for at least two display_error events and checks the latest, the blank token's
        // empty_token error from signup, though the screen got no error message.
        assertEquals(mapOf("type" to "empty_token", "target_id" to "samsung", "nav_from" to "signup"), events("display_error", 2).last()["event_data"])
        assertThrows(IllegalArgumentException::class.java) { AuthManager.signInWithSsoToken("myspace", "t", null, null, true, Screen()) }
    }

    @Test
    fun loginWaitsForTheSyncAndShowsOnlyMessagesMeantForTheUser() {
        val screen = login("ann@example.com", "ann-secret")
        // success is told only once the first sync has ended
        assertEquals(true, screen.loggedIn)
        assertEquals("1", manager.user.userId)
        assertNotNull(manager.user.getMagazineByRemoteId("magazine/1/travel"))
        assertEquals(mapOf("home_carousel" to 2), Experiments.runningExperiments())

        // Expected messages: a wrong password names the email, an unknown email gets the generic
        // unauthorized string, and an empty password the try-again-later string.
        assertEquals("The password for ann@example.com is not right", login("ann@example.com", "wrong").error)
        assertEquals(string(R.string.generic_unauthorized_err_msg), login("nobody@example.com", "pw").error)
        assertEquals(string(R.string.please_try_again_later), login("ann@example.com", "").error)
    }

    @Test
    fun loginThatCannotReachTheServerSaysWhetherTheDeviceIsOffline() {
        server.stop()
        assertEquals(string(R.string.please_try_again_later), login("ann@example.com", "ann-secret").error)
        // With the server down the login fails either way; only once the active network is Wi-Fi,
        // available but disconnected, is the offline message expected.
        val offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(offline)
        assertEquals(string(R.string.fl_account_login_failed_offline_message), login("ann@example.com", "ann-secret").error)
    }

    @Test
    fun briefingPlusUpsyncsThePendingStateBeforeSigningIn() {
        // The object is not kept: the test depends on what the FlipboardManager constructor does
        // with a new instance.
        object : FlipboardManager(app, OkHttpClient()) {
            override fun isBriefingPlus() = true
        }
        val anonymous = manager.user
        anonymous.pendingState = "{\"sections\":[\"news\"]}"

        assertEquals(false, signIn("dave@example.com", "pw").loggedIn)
        // The pending state must reach the server verbatim as the one entry of auth.states, after
        // which the anonymous account's pendingState is null yet isPending stays true.
        val states = server.data.getAsJsonObject("auth").getAsJsonArray("states")
        assertEquals(1, states.size())
        assertEquals("{\"sections\":[\"news\"]}", states[0].asJsonObject["state"].asString)
        assertNull(anonymous.pendingState)
        assertTrue(anonymous.isPending)

        // a failed upsync is told to the screen
        manager.user.pendingState = "{}"
        server.stop()
        assertNull(signIn("dave@example.com", "pw").loggedIn)
    }

    @Test
    fun logOutTrackActivatedAndPendingAccount() {
        signIn("erin@example.com", "pw")
        manager.sharedPreferences.edit().putBoolean("key_playstore_flipit_redirect", true).apply()
        // Logging out with false leaves the anonymous user, sets auth_state to 2 and removes the
        // redirect flag set just before.
        AuthManager.logOut(false, "settings")
        assertEquals(Account.ANONYMOUS_ID, manager.user.userId)
        assertEquals(2, manager.sharedPreferences.getInt("auth_state", 0))
        assertFalse(manager.sharedPreferences.contains("key_playstore_flipit_redirect"))

        SignInPrefs.setMethod("facebook")
        // trackActivated consumes the stored sign-in method, sends it with nav_from in an
        // activated event, moves auth_state to 3 and records one attribution event with the
        // expected token.
        AuthManager.trackActivated("launch")
        assertNull(SignInPrefs.getMethod())
        assertEquals(mapOf("nav_from" to "launch", "method" to "facebook"), events("activated").last()["event_data"])
        assertEquals(3, manager.sharedPreferences.getInt("auth_state", 0))
        assertEquals("jxr54r", Adjust.trackedEvents.last().eventToken)

        // hasPendingAccount follows the pref_pending_account_details flag, false while it is
        // unset.
        assertFalse(AuthManager.hasPendingAccount())
        manager.sharedPreferences.edit().putBoolean("pref_pending_account_details", true).apply()
        assertTrue(AuthManager.hasPendingAccount())
    }
}
