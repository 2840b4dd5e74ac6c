/*
 * Runs the app's sign-in, account connection, logout and their analytics. Each sign-in entry point
 * builds a request on FlipboardManager's API service. On briefing plus, that request may be
 * chained behind an upsync of pending user state. The result is subscribed with a LoggingObserver,
 * and each response goes to trackSignInSuccess or reportError. Only those two helpers call the
 * AuthResultListener, and both defer the call through runWhenReady after logging analytics.
 * Success paths update Experiments and replace or update FlipboardManager.instance.user; login
 * also waits for a sync to finish before it reports.
 */
package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import core.app.R
import app.experiments.Experiments
import core.signin.SignInPrefs
import core.util.ResultCallback
import app.rx.LoggingObserver
import flipboard.io.SyncManager
import flipboard.model.UserInfo
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import io.reactivex.Observable
import session.SessionTracker
import toolbox.rx.withSchedulers

object AuthManager {
    /**
     * Submits the first-launch activated usage event, sets the auth state, and logs "activated" to
     * analytics and an Adjust event; logOut calls it on briefing plus.
     */
    @JvmStatic
    fun trackActivated(navFrom: String) {
        val activated = UsageEvent.create(EventAction.activated, EventCategory.firstlaunch)
                .set(CommonEventData.nav_from, navFrom)

        // The stored sign-in method and section id are each attached once and then cleared, so a
        // later activated event does not carry them again.
        val method = SignInPrefs.getMethod()
        if (method != null) {
            activated.set(CommonEventData.method, method)
            SignInPrefs.setMethod(null)
        }

        val sectionId = SignInPrefs.getSectionId()
        if (sectionId != null) {
            activated.set(CommonEventData.section_id, sectionId)
            SignInPrefs.setSectionId(null)
        }
        activated.submit()

        AuthStateTracker.setState(3)
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        FlipboardManager.instance.analytics.logEvent("activated", bundle)
        Adjust.trackEvent(AdjustEvent("jxr54r"))
    }

    /**
     * "googleplus" maps to google. Any other unlisted string, including "flipboard", throws
     * IllegalArgumentException.
     */
    fun toSignInMethod(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "facebook" -> SignInMethod.facebook
            "twitter" -> SignInMethod.twitter
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    // On briefing plus, any pending user state is upsynced before the response observable is used.
    private fun bindUserStateSync(responseObservable: Observable<UserInfo>): Observable<UserInfo> {
        if (FlipboardManager.instance.isBriefingPlus()) {
            val account = FlipboardManager.instance.user
            // The queued task marks the account as pending whenever the account runs its tasks.
            account.addTask(object : Account.Task {
                override fun run(): Boolean {
                    account.pendingAccount = true
                    return true
                }
            })

            // pendingState is cleared before upsyncState is called, so a later call does not send
            // the same state again. Because of flatMap, the auth request is only subscribed after
            // the upsync emits, and an upsync error never reaches the request.
            val pendingState = account.pendingState
            if (pendingState != null) {
                account.pendingState = null
                return account.upsyncState(pendingState)
                        .doOnError { e -> ErrorReporter.report(RuntimeException("Error upsyncing state before creating an account", e)) }
                        .flatMap { responseObservable }
            }
        }
        return responseObservable
    }

    /**
     * Uses an SSO token to log in (loggedIn true) or to connect a new account. toSignInMethod runs
     * first, so an unsupported identifier throws before the blank-token check.
     */
    fun signInWithSsoToken(serviceIdentifier: String, token: String, serviceUserId: String?, tokenSecret: String?, loggedIn: Boolean, resultListener: AuthResultListener) {
        val method = AuthManager.toSignInMethod(serviceIdentifier)
        // Lets make sure we have a token, and only then proceed.
        if (token.isBlank()) {
            AuthManager.reportError(resultListener, method, null, EventDataType.empty_token.name, loggedIn)
            return
        }

        // loggedIn picks the login endpoint; otherwise the connect endpoint is used.
        val authObservable = if (loggedIn)
            FlipboardManager.instance.api.service
                    .loginWithSsoToken(serviceIdentifier, token, serviceUserId, tokenSecret)
        else
            FlipboardManager.instance.api.service
                    .connectWithSsoToken(serviceIdentifier, token, serviceUserId, tokenSecret)

        AuthManager.bindUserStateSync(authObservable).withSchedulers()
                .doOnNext { userInfo ->
                    if (userInfo == null) {
                        AuthManager.reportError(resultListener, method, "Unexpected null response from flap", "empty_flap_response", loggedIn)
                    } else if (!userInfo.success) {
                        AuthManager.reportError(resultListener, method, userInfo.errormessage, userInfo.errorcode.toString(), loggedIn)
                    } else {
                        Experiments.update(userInfo.experiments)
                        // The session is refreshed only for a login. trackSignInSuccess receives
                        // userInfo.hasToc as its loggedIn flag, so the analytics event name and
                        // the listener's loggedIn follow whether the response has a TOC, not which
                        // endpoint was called.
                        FlipboardManager.instance.applyUserInfo(userInfo, object : ResultCallback<FlipboardManager, FlipboardManager.Mode, Any> {
                            override fun onResult(flipboardManager: FlipboardManager, mode: FlipboardManager.Mode, detail: Any) {
                                if (loggedIn) {
                                    FlipboardManager.instance.refreshSession()
                                }
                                AuthManager.trackSignInSuccess(resultListener, method, userInfo.hasToc, null)
                            }
                        })
                    }
                }
                .doOnError { throwable -> AuthManager.reportError(resultListener, method, throwable.message, throwable.message, loggedIn) }
                .subscribe(LoggingObserver<UserInfo>())
    }

    /**
     * Log into the service.
     */
    fun signIn(usernameOrEmail: String, password: String, deviceInfo: String?, smartLockIdToken: String?, resultListener: AuthResultListener) {
        // The client id sent with connect depends on whether the app runs as briefing plus.
        val clientId = if (FlipboardManager.instance.isBriefingPlus()) "briefing_plus" else "flipboard"

        // The response handler sits on the connect response itself. With a pending state to upsync,
        // it runs only after that upsync emits; the error handler also hears a failed upsync.
        val userInfoObservable = FlipboardManager.instance.api.service
                .connect(usernameOrEmail,
                        deviceInfo,
                        password,
                        null,
                        clientId,
                        smartLockIdToken).withSchedulers()
                .doOnNext { userInfo ->
                    if (userInfo == null) {
                        AuthManager.reportError(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                    } else if (userInfo.success) {
                        Experiments.update(userInfo.experiments)

                        // Account data may come nested in userInfo.userInfo; when it is absent,
                        // the top-level response is used.
                        val pending = userInfo.userInfo != null
                        val pendingUserInfo = if (pending) userInfo.userInfo else userInfo

                        val userId = pendingUserInfo.userid
                        // A different user id replaces the current account with a freshly
                        // initialized one. The same id keeps the existing account and only
                        // refreshes its services and magazines.
                        if (userId != FlipboardManager.instance.user.userId) {
                            val account = Account(userId)
                            account.initialize()
                            FlipboardManager.instance.user = account
                        }
                        val currentAccount = FlipboardManager.instance.user
                        currentAccount.setMyServices(pendingUserInfo.myServices)
                        currentAccount.setMagazines(pendingUserInfo.magazines)
                        // smartLockUsed is true exactly when a Smart Lock token was supplied;
                        // savedCredential is always false here.
                        val credentials = Credentials(usernameOrEmail, deviceInfo, password, smartLockIdToken, smartLockIdToken != null, false)
                        AuthManager.trackSignInSuccess(resultListener, SignInMethod.flipboard, userInfo.hasToc, credentials)
                    } else {
                        AuthManager.reportError(resultListener, SignInMethod.flipboard, userInfo.errormessage, null, false)
                    }
                }
        // Any stream error, including a failed upsync, is reported with a null message and type.
        AuthManager.bindUserStateSync(userInfoObservable)
                .doOnError { error -> AuthManager.reportError(resultListener, SignInMethod.flipboard, null, null, false) }
                .subscribe(LoggingObserver<UserInfo>())
    }

    fun signInWithCredentials(usernameOrEmail: String, password: String, smartLockIdToken: String?, loggedIn: Boolean, resultListener: AuthResultListener) {
        // Builds Credentials with no name and hands them to login with the same loggedIn flag.
        val credentials = Credentials(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false)
        AuthManager.login(credentials, loggedIn, resultListener)
    }

    fun login(userCredential: Credentials, loggedIn: Boolean, resultListener: AuthResultListener) {
        // loggedIn true sends true; false sends null instead of false.
        val loginObservable = FlipboardManager.instance.api.service
                .login(userCredential.email, userCredential.password, if (loggedIn) true else null)

        loginObservable.withSchedulers()
                .doOnNext { userInfo ->
                    if (userInfo.success) {
                        Experiments.update(userInfo.experiments)
                        val accountInfo = userInfo.userInfo ?: userInfo
                        // Unlike signIn, a new Account is always created here, even when the user
                        // id matches the current user.
                        val account = Account(accountInfo.userid)
                        account.setMyServices(accountInfo.myServices)
                        account.setMagazines(accountInfo.magazines)
                        FlipboardManager.instance.user = account
                        FlipboardManager.instance.user.syncNow()
                        SyncManager.instance().subscribe(LoggingObserver())
                        // Success is reported only after the triggered sync ends, whether it
                        // failed or succeeded, and other SyncResult values are ignored. The
                        // success is always reported as a login (true) with the caller's
                        // credentials.
                        FlipboardManager.instance.user.addSyncCallback(object : ResultCallback<Account, Account.SyncResult, Any> {
                            override fun onResult(source: Account, result: Account.SyncResult, detail: Any) {
                                if (result == Account.SyncResult.SYNC_FAILED || result == Account.SyncResult.SYNC_SUCCEEDED) {
                                    FlipboardManager.instance.refreshSession()
                                    AuthManager.trackSignInSuccess(resultListener, SignInMethod.flipboard, true, userCredential)
                                }
                            }
                        })
                    } else {
                        val errorMessage: String?
                        errorMessage = when (userInfo.errorcode) {
                            // For codes 1102 or 1107, the server's own message is shown only when
                            // loginDetails.error is 3111; otherwise a generic unauthorized string
                            // is shown. Every other code gets the please-try-again string.
                            1102, 1107 -> {
                                val loginDetails = userInfo.loginDetails
                                if (loginDetails != null && loginDetails.error == 3111) {
                                    userInfo.errormessage
                                } else {
                                    FlipboardManager.instance.context.getString(R.string.generic_unauthorized_err_msg)
                                }
                            }
                            else -> FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                        }
                        AuthManager.reportError(resultListener, SignInMethod.flipboard, errorMessage, userInfo.errorcode.toString(), true)
                    }
                }
                .doOnError { throwable ->
                    val message: String
                    // A stream error while offline gets the offline message; otherwise the generic
                    // retry message is used.
                    if (!FlipboardManager.instance.networkManager.isConnected()) {
                        message = FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                    } else {
                        message = FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                    }
                    AuthManager.reportError(resultListener, SignInMethod.flipboard, message, null, true)
                }
                .subscribe(LoggingObserver<UserInfo>())
    }

    private fun trackSignInSuccess(resultListener: AuthResultListener, method: SignInMethod, loggedIn: Boolean, credentials: Credentials?) {
        // Here loggedIn only names the analytics event: "logged_in" if true, otherwise
        // "created_account".
        val event = if (loggedIn) "logged_in" else "created_account"
        val bundle = Bundle()
        bundle.putString("method", method.name)
        // Example: a token passed through signInWithCredentials gives smartLockUsed true and
        // savedCredential false, so the usage type is "sign_in_hint".
        if (credentials != null && credentials.smartLockUsed) {
            bundle.putString("smart_lock_usage_type", if (credentials.savedCredential) "saved_credential" else "sign_in_hint")
        }
        FlipboardManager.instance.analytics.logEvent(event, bundle)

        // The listener is called only after FlipboardManager is ready, and always after the
        // analytics event.
        FlipboardManager.instance.runWhenReady { resultListener.onSuccess(method, loggedIn, credentials) }
    }

    private fun reportError(resultListener: AuthResultListener, method: SignInMethod, errorMessage: String?, errorType: String?, signIn: Boolean) {
        // Every reported error is first submitted as a display_error event, then handed to the
        // listener through runWhenReady.
        AuthManager.trackDisplayError(errorType, method, signIn)
        FlipboardManager.instance.runWhenReady { resultListener.onError(errorMessage) }
    }

    fun logOut(silent: Boolean, navFrom: String) {
        // A non-silent logout updates auth state and clears session tracking. On briefing plus,
        // trackActivated does this and sets state 3 itself.
        if (!silent) {
            if (FlipboardManager.instance.isBriefingPlus()) {
                AuthManager.trackActivated(navFrom)
            } else {
                AuthStateTracker.setState(2)
            }
            SessionTracker.clear()
        }

        // Runs for silent and non-silent logouts alike: the session is refreshed, the user is
        // marked signed out, and the Play Store redirect flag is removed.
        FlipboardManager.instance.apply {
            refreshSession()

            setSignedIn(false)
            sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
        }
    }

    @JvmStatic
    fun hasPendingAccount(): Boolean {
        // Either source is enough: the current account's isPending flag, or the stored
        // pending-account preference.
        return FlipboardManager.instance.user.isPending
                || FlipboardManager.instance.sharedPreferences.getBoolean("pref_pending_account_details", false)
    }

    /**
     * onSuccess and onError are only reached through runWhenReady, from trackSignInSuccess and
     * reportError.
     */
    interface AuthResultListener {
        fun onSuccess(method: SignInMethod, loggedIn: Boolean, credentials: Credentials?)

        fun onError(errorMessage: String?)
    }

    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /**
     * smartLockUsed and savedCredential only shape the smart_lock_usage_type analytics value in
     * trackSignInSuccess.
     */
    class Credentials(val email: String, val name: String?, val password: String, val smartLockIdToken: String?, val smartLockUsed: Boolean, val savedCredential: Boolean)

    /**
     * nav_from is "signin" when signIn is true, otherwise "signup"; errorType may be null.
     */
    fun trackDisplayError(errorType: String?, signInMethod: SignInMethod, signIn: Boolean) {
        val displayErrorEvent = UsageEvent.create(EventAction.display_error, EventCategory.general)
        displayErrorEvent.set(CommonEventData.type, errorType)
        displayErrorEvent.set(CommonEventData.target_id, signInMethod)
        displayErrorEvent.set(CommonEventData.nav_from, if (signIn) "signin" else "signup")
        displayErrorEvent.submit()
    }
}
